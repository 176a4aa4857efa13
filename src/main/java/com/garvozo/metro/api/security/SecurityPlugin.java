package com.garvozo.metro.api.security;

import com.garvozo.metro.api.RemoteSystemId;

/**
 * Approves incoming connections.
 */
public interface SecurityPlugin {

    /**
     * Never null; a result starting with "SecurityFail:" rejects the connection.
     */
    String checkConnection(RemoteSystemId remote, String remoteUrl);
}
