/*
 * Carries the outcome of a service call: a result, or an error message and exception. The static
 * factories choose by call version: below 2, success returns the bare result and failure rethrows
 * the exception; from 2 on both return a ServiceResponse. getCodecId gives the codec identifier
 * used for this type.
 */
package com.garvozo.metro.impl.services;

import com.garvozo.metro.api.codecs.CodecAwareObject;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

public class ServiceResponse implements Serializable, CodecAwareObject {
    private static final long serialVersionUID = -4908929042542815688L;

    private final @Nullable Object result;
    private final @Nullable String errMsg;
    private final @Nullable Exception err;

    public ServiceResponse(@Nullable Object result, @Nullable String errMsg, @Nullable Exception e) {
        this.result = result;
        this.errMsg = errMsg;
        this.err = e;
    }

    public static ServiceResponse success() {
        return new ServiceResponse(null, null, null);
    }

    public static Object success(int version, Object result) {
        // For example, version 1 with result 42 returns 42 itself, while version 2 returns a
        // response holding 42.
        return ((version < 2) ? result : new ServiceResponse(result, null, null));
    }

    public static ServiceResponse failure(int version, Exception e) throws Exception {
        if (version < 2) {
            // Version 1 callers therefore get the original exception thrown rather than a response
            // object.
            throw e;
        } else {
            return new ServiceResponse(null, e.getMessage(), e);
        }
    }

    public static ServiceResponse failure(String message) {
        return new ServiceResponse(null, message, null);
    }

    public Exception getException() {
        // Never returns null: with no stored exception it builds one from the message, or from
        // "Unknown Error" when both are null.
        return err == null ? new Exception(errMsg == null ? "Unknown Error" : errMsg) : err;
    }

    public @Nullable String getExceptionMessage(){
        return errMsg;
    }


    public @Nullable Object getResult() {
        return result;
    }

    public boolean successful(){
        // A response counts as failed if either the exception or the message is set, so
        // failure(message) without an exception is still a failure.
        return (err == null && errMsg == null);
    }

    @Override
    public String getCodecId() {
        return "_svcres_";
    }
}
