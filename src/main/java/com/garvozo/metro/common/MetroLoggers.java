package com.garvozo.metro.common;

import com.garvozo.metro.utils.MetroExceptionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loggers of the gateway network, all named under "metro.".
 */
public final class MetroLoggers {

    public static final Logger TRANSPORT_LOGGER = getLogger("Transport");
    public static final Logger TRANSPORT_ENCODING_LOGGER = getLogger("Transport.Encoding");
    public static final Logger SERVICE_SECURITY_MGR = getLogger("Services.SecurityManager");

    private MetroLoggers() {
    }

    public static Logger getLogger(String name) {
        // The prefix keeps all names under "metro.", e.g. "Transport" becomes "metro.Transport".
        return LoggerFactory.getLogger("metro." + name);
    }

    /**
     * Logs a timeout (or a failure caused by one) at debug level and anything else at error level.
     */
    public static void logError_TimeoutDebug(Logger logger, String msg, Throwable t) {
        // Only one level of cause is checked; a timeout wrapped twice logs at error level.
        if (MetroExceptionUtils.isTimeoutException(t)
            || (t.getCause() != null && MetroExceptionUtils.isTimeoutException(t.getCause()))) {
            logger.debug(msg, t);
        } else {
            logger.error(msg, t);
        }
    }
}
