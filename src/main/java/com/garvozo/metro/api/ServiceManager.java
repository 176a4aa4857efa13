package com.garvozo.metro.api;

import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import java.util.concurrent.Future;
import java.util.function.BiConsumer;

/**
 * Registers the services this server offers and reaches the services of other servers.
 */
public interface ServiceManager {

    <T> void registerService(Class<? extends T> serviceClass, T serviceHandler);

    <T> void registerService(String serviceId, Class<? extends T> serviceClass, T serviceHandler);

    void unregisterService(Class<?> serviceClass);

    <T> Service<T> getService(ServerId server, Class<T> serviceClass);

    /**
     * Available only when the server is connected and offers the service at minVersion or later.
     */
    ServiceState checkServiceAvailability(ServerId serverId, Class<?> serviceClass, int minVersion);

    /**
     * Any version of the service will do.
     */
    default ServiceState checkServiceAvailability(ServerId serverId, Class<?> serviceClass) {
        // A minVersion of 0 accepts any version the server offers at 0 or above.
        return checkServiceAvailability(serverId, serviceClass, 0);
    }

    ServiceState getRemoteServiceState(ServerId server, Class<?> serviceClass);

    /**
     * The handler's result type is unchecked, so it must match what the method returns.
     */
    Future<?> invokeAsync(ServerId server, Class<?> serviceClass, String method, Object[] arguments,
        BiConsumer<?, Throwable> handler);
}
