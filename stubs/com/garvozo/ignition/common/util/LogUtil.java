// A small working stand-in for the host platform's class of the same name, written from this project's callers.
package com.garvozo.ignition.common.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import org.apache.log4j.Level;

import java.util.concurrent.TimeUnit;

public final class LogUtil {
    /** Logger name and message of what was logged at the first level within the last minute. */
    private static final Cache<String, Boolean> RECENT = CacheBuilder.newBuilder()
        .expireAfterWrite(1, TimeUnit.MINUTES)
        .build();

    private LogUtil() {
    }

    public static void logOncePerMinute(LoggerEx log, Level first, Level repeat, String msg) {
        logOncePerMinute(log, first, repeat, msg, null);
    }

    /**
     * Logs at {@code first} when the same logger has not logged the same message at {@code first} within the last
     * minute, otherwise at {@code repeat}.
     */
    public static void logOncePerMinute(LoggerEx log, Level first, Level repeat, String msg, Throwable t) {
        boolean repeated = RECENT.asMap().putIfAbsent(log.getName() + '\n' + msg, Boolean.TRUE) != null;
        log.log(repeated ? repeat : first, msg, t);
    }
}
