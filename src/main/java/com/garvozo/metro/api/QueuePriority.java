package com.garvozo.metro.api;

/**
 * The priority of a queue, from the first served to the last.
 */
public enum QueuePriority {
    Highest,
    AboveNormal,
    Normal,
    Low;

    /**
     * Case-insensitive; an unknown name or null gives Normal.
     */
    public static QueuePriority fromName(String name) {
        for (QueuePriority p : values()) {
            // equalsIgnoreCase returns false for null, so a null name reaches Normal.
            if (p.name().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return Normal;
    }
}
