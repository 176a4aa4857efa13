package com.garvozo.metro.api.services;

import com.garvozo.metro.api.ex.ServiceUnavailableException;

/**
 * A handle to a managed service of type I, with its state and the version reported by the remote
 * side.
 */
public interface Service<I> {

    ServiceState getState();

    /**
     * Get the service without underlying validations,
     * where applicable.
     */
    I get();

    /**
     * Acquire the managed service, validating that it
     * is available. If not,
     * a {@link ServiceUnavailableException} will be thrown.
     */
    I getChecked() throws ServiceUnavailableException;

    /** Retrieve the remote version. */
    int getRemoteVersion();

    /**
     * @return {@code true} if underlying validation was used
     * to ensure the service is available.
     */
    boolean wasValidated();

    /** Allow a client to be notified when a service's state changes. */
    void addStateChangeListener(ServiceStateListener l);

    /** Remove a registered state change listener. */
    void removeStateChangeListener(ServiceStateListener l);
}
