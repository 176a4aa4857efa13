package com.garvozo.metro.impl.broadcast;

import com.garvozo.metro.api.ServerId;

/**
 * Called on the receiving gateway once for each event whose topic this listener is registered for.
 */
@FunctionalInterface
public interface BroadcastEventListener {
    /**
     * Handles an event received for a topic this listener is registered on.
     *
     * @param sourceServerAddr The gateway originating the message.
     * @param obj the message.
     */
    void handleEvent(ServerId sourceServerAddr, BroadcastEvent obj);
}
