package com.garvozo.metro.api.services;

/**
 * Told when the state of a service changes.
 */
@FunctionalInterface
public interface ServiceStateListener {
    void serviceStateChanged(ServiceState state);
}
