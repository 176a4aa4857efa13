/*
 * Callback given the id of a removed connection and its direction, which may be null.
 */
package com.garvozo.metro.common;

import com.garvozo.metro.api.RemoteSystemId;

import org.jspecify.annotations.Nullable;

public interface ConnectionRemovedListener {
    void onConnectionRemoved( RemoteSystemId id, Connection.@Nullable Direction direction );
}
