/*
 * Holds the string keys under which queue settings (name, priority, size limits, timeouts,
 * delivery mode, implementation and server) are stored in a property set shared by queue
 * implementations.
 */
package com.garvozo.metro.api;

/**
 * Common PropertySet keys used for several queue implementations.
 */
public class CommonQueueProperties {

    public static final String NAME = "name";
    public static final String DIAGNOSTIC_NAME = "friendlyName";
    public static final String DESCRIPTION = "description";
    public static final String PRIORITY = "priority";
    public static final String MAX_SIZE = "maxsize";
    /**
     * The _MS suffix appears only in the constant name; the key string itself carries no unit.
     */
    public static final String TASK_TIMEOUT_MS = "tasktimeout";
    public static final String TASK_SEND_TIMEOUT_MS = "tasksendtimeout";
    public static final String SYNCHRONOUS_DELIVERY = "synchronous";
    public static final String MAX_OUTSTANDING = "maxoutstanding";
    public static final String IMPLEMENTATION = "impl";

    public static final String SERVER = "server";
}
