/*
 * Unwraps and classifies failures coming back from service calls. coreExceptionFromService strips
 * wrapper layers and turns a RemoteException whose message names an unknown service or intent into
 * the matching local exception. representsException tests a throwable against a type, either
 * directly or by the type's name appearing in a remote message.
 */
package com.garvozo.metro.utils;

import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ex.RemoteException;
import com.garvozo.metro.api.ex.TimeoutExpiredException;
import com.garvozo.metro.api.ex.UnknownIntentException;
import com.garvozo.metro.api.ex.UnknownServiceException;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.ExecutionException;

public class MetroExceptionUtils {

    public static Throwable coreExceptionFromService(Throwable base, ServerId serverId) {
        // Each wrapper is peeled at most once, in this order, so an ExecutionException around an
        // UndeclaredThrowableException ends at its inner cause; a wrapper without a cause yields
        // null.
        if (base instanceof ExecutionException) {
            base = base.getCause();
        }
        if (base instanceof UndeclaredThrowableException) {
            base = base.getCause();
        }
        // Matching is by substring of the message, and any other RemoteException is returned
        // unchanged.
        if (base instanceof RemoteException r) {
            if (r.getMessage() != null) {
                if (r.getMessage().contains("UnknownServiceException")) {
                    base = new UnknownServiceException(r, serverId);
                } else if (r.getMessage().contains("UnknownIntentException")) {
                    base = new UnknownIntentException("", serverId);
                }
            }
        }
        return base;
    }

    public static boolean representsException(Throwable source, Class<? extends Exception> type) {
        // This also matches subclasses of the given type.
        if (type.isAssignableFrom(source.getClass())) {
            return true;
        } else if (source instanceof RemoteException) {
            // A remote failure only carries the original exception type in its message.
            if (source.getMessage() != null && source.getMessage().contains(type.getCanonicalName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTimeoutException(Throwable source) {
        return source instanceof TimeoutExpiredException;
    }

}
