// A small working stand-in for the host platform's class of the same name, written from this project's callers.
package com.garvozo.ignition.common.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jspecify.annotations.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A log4j logger that puts its own MDC context around every call. The {@code *f} methods take
 * {@link java.util.Formatter} patterns, format only when the level is enabled, and log a trailing Throwable argument
 * as the cause. The plain methods never format.
 */
public class LoggerEx {
    private static final String EVENT_SYSTEM_KEY = "eventSystem";

    private final Logger logger;
    private final Map<String, String> mdc;
    private final Map<String, String> eventMdc;

    private LoggerEx(Logger logger, Map<String, String> mdc, @Nullable String eventSystem) {
        this.logger = logger;
        this.mdc = mdc;
        this.eventMdc = new LinkedHashMap<>(mdc);
        if (eventSystem != null) {
            eventMdc.put(EVENT_SYSTEM_KEY, eventSystem);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void trace(String msg) {
        log(Level.TRACE, msg, null);
    }

    public void trace(String msg, Throwable t) {
        log(Level.TRACE, msg, t);
    }

    public void debug(String msg) {
        log(Level.DEBUG, msg, null);
    }

    public void debug(String msg, Throwable t) {
        log(Level.DEBUG, msg, t);
    }

    public void info(String msg) {
        log(Level.INFO, msg, null);
    }

    public void warn(String msg) {
        log(Level.WARN, msg, null);
    }

    public void warn(String msg, Throwable t) {
        log(Level.WARN, msg, t);
    }

    public void error(String msg) {
        log(Level.ERROR, msg, null);
    }

    public void error(String msg, Throwable t) {
        log(Level.ERROR, msg, t);
    }

    /** Logs at INFO as an event of this logger's event system (MDC key {@code eventSystem}). */
    public void infoEvent(String msg) {
        log(Level.INFO, msg, null, eventMdc);
    }

    public void tracef(String format, Object... args) {
        logf(Level.TRACE, format, args);
    }

    public void debugf(String format, Object... args) {
        logf(Level.DEBUG, format, args);
    }

    public void warnf(String format, Object... args) {
        logf(Level.WARN, format, args);
    }

    public void errorf(String format, Object... args) {
        logf(Level.ERROR, format, args);
    }

    String getName() {
        return logger.getName();
    }

    void log(Level level, String msg, @Nullable Throwable t) {
        log(level, msg, t, mdc);
    }

    /** A trailing Throwable is the cause; a single Object[] left over holds the format arguments. */
    private void logf(Level level, String format, Object[] args) {
        if (!logger.isEnabledFor(level)) {
            return;
        }
        Throwable t = null;
        if (args.length > 0 && args[args.length - 1] instanceof Throwable last) {
            t = last;
            args = Arrays.copyOf(args, args.length - 1);
        }
        if (args.length == 1 && args[0] instanceof Object[] inner) {
            args = inner;
        }
        log(level, String.format(format, args), t);
    }

    private void log(Level level, String msg, @Nullable Throwable t, Map<String, String> context) {
        if (!logger.isEnabledFor(level)) {
            return;
        }
        Map<String, Object> previous = new HashMap<>();
        context.forEach((k, v) -> {
            previous.put(k, MDC.get(k));
            MDC.put(k, v);
        });
        try {
            logger.log(LoggerEx.class.getName(), level, msg, t);
        } finally {
            previous.forEach((k, v) -> {
                if (v == null) {
                    MDC.remove(k);
                } else {
                    MDC.put(k, v);
                }
            });
        }
    }

    public static class Builder {
        private final Map<String, String> mdc = new LinkedHashMap<>();
        private @Nullable String eventSystem;

        /** Puts {@code key=value} into the MDC around every log call of the logger built. */
        public Builder mdcContext(String key, String value) {
            mdc.put(key, value);
            return this;
        }

        public Builder eventSystem(String name) {
            this.eventSystem = name;
            return this;
        }

        public LoggerEx build(Class<?> clazz) {
            return build(clazz.getName());
        }

        public LoggerEx build(String name) {
            return new LoggerEx(Logger.getLogger(name), new LinkedHashMap<>(mdc), eventSystem);
        }
    }
}
