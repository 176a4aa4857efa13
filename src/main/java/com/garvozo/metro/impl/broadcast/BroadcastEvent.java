package com.garvozo.metro.impl.broadcast;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This record represents a topic and payload to be sent out to remote Metro gateways.
 * <p>
 * Subscribers should listen for events using <code>BroadcastEventListener</code>.
 *
 */
public record BroadcastEvent(String topic, HashMap<String, Object> payload) implements Serializable {
    // this record is just a data object

}
