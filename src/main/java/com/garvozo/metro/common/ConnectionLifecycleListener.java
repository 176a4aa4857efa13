package com.garvozo.metro.common;

import com.garvozo.metro.api.RemoteSystemId;

/**
 * Notified by a {@link ConnectionFactory} when it creates or destroys a connection.
 */
public interface ConnectionLifecycleListener {

    public void connectionCreated(Connection connection);

    /**
     * Only the id is passed, not the Connection object.
     */
    public void connectionDestroyed(RemoteSystemId connectionId, String reason);
}
