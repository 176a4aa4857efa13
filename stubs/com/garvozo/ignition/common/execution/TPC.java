// A small working stand-in for the host platform's class of the same name, written from this project's callers.
package com.garvozo.ignition.common.execution;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ThreadFactory;

/**
 * The thread context: the "system" logging attribute of the current thread, kept in the MDC.
 */
public final class TPC {
    private static final Logger LOGGER = LoggerFactory.getLogger(TPC.class);
    private static final String SYSTEM_KEY = "system";

    /** Puts back the thread's previous system. */
    public interface TPCUnset {
        void unset();
    }

    private TPC() {
    }

    /**
     * Returns a factory of daemon threads named {@code name-N} that run with the given system set.
     */
    public static ThreadFactory newThreadFactory(String name, String system) {
        ThreadFactory threads = new ThreadFactoryBuilder()
            .setNameFormat(name.replace("%", "%%") + "-%d")
            .setDaemon(true)
            .setUncaughtExceptionHandler((t, e) -> LOGGER.error("Uncaught exception in thread '{}'", t.getName(), e))
            .build();
        return r -> threads.newThread(() -> {
            setSystem(system);
            r.run();
        });
    }

    /**
     * Sets the system for this thread only and returns what restores the previous one.
     */
    public static TPCUnset setSystem(String system) {
        Object previous = MDC.get(SYSTEM_KEY);
        MDC.put(SYSTEM_KEY, system);
        return () -> {
            if (previous == null) {
                MDC.remove(SYSTEM_KEY);
            } else {
                MDC.put(SYSTEM_KEY, previous);
            }
        };
    }
}
