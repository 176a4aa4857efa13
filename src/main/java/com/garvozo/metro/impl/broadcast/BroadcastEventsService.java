/*
 * Declares the remote service one gateway calls on another to deliver a BroadcastEvent; the
 * dispatcher invokes handleEvent by name, passing the sending gateway's address first.
 */
package com.garvozo.metro.impl.broadcast;

import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.api.versioning.GenericVersionAdapter;
import com.garvozo.metro.api.versioning.VersionedEntity;

@ServiceDescription(name = "Broadcast Events",
    description = "Handles gateway broadcast events dispatched from a source gateway")
@VersionedEntity(version = 1, adapter = GenericVersionAdapter.class)
public interface BroadcastEventsService {
    void handleEvent(ServerId sourceServerAddr, BroadcastEvent obj);
}
