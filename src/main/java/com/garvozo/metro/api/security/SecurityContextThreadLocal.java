package com.garvozo.metro.api.security;

/**
 * The SecurityContext of the message the current thread is handling.
 */
public class SecurityContextThreadLocal extends ThreadLocal<SecurityContext> {
    private static final SecurityContextThreadLocal INSTANCE = new SecurityContextThreadLocal();

    public static SecurityContextThreadLocal instance() {
        return INSTANCE;
    }

    @Override
    protected SecurityContext initialValue() {
        // A thread that never called set gets its own empty context.
        return new SecurityContext();
    }

    /**
     * Starts an empty context, so a pooled thread keeps nothing from the message it handled before.
     */
    public void reset() {
        set(new SecurityContext());
    }
}
