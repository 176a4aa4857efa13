/*
 * Adapts a Handler lambda to the Intent interface: the name and diagnostic id are fixed at
 * construction, and each receive call passes the source server and data straight to the handler,
 * returning its result.
 */
package com.garvozo.metro.impl;

import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.ServerId;

/**
 * An intent whose work is done by a lambda.
 */
public class GenericIntent implements Intent<Object, Object> {

    @FunctionalInterface
    public interface Handler {
        Object handle(ServerId sourceServerAddr, Object data) throws Exception;
    }

    private final String name;
    private final DiagnosticIdentifier diagId;
    private final Handler handler;

    public GenericIntent(String name, DiagnosticIdentifier diagId, Handler handler) {
        this.name = name;
        this.diagId = diagId;
        this.handler = handler;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DiagnosticIdentifier getDiagnosticId() {
        return diagId;
    }

    @Override
    public Object receive(ServerId sourceServerAddr, Object data) throws Exception {
        // Exceptions from the handler reach the caller of receive unchanged, since nothing here
        // catches or wraps them.
        return handler.handle(sourceServerAddr, data);
    }
}
