package com.garvozo.metro.api;

/**
 * Told when the routes to other servers have been worked out again.
 */
@FunctionalInterface
public interface RouteChangeListener {
    /**
     * No details are passed; the new routes must be looked up.
     */
    void routesChanged();
}
