/*
 * Plain data record of one job's gateways, activity, status, and elapsed versus timeout
 * milliseconds.
 */
package com.garvozo.metro.impl.queues;

public record JobDump (
        String headerId,
        String proxySrcGateway,
        String destGateway,
        boolean isActive,
        String status,
        long elapsedMillis,
        long timeoutMillis
) {}
