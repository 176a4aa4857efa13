package com.garvozo.metro.api.versioning;

/**
 * Adapts the data exchanged with a peer that runs another version of an intent or service. Each
 * method returns the data unchanged unless overridden.
 */
public interface VersionAdapter {

    default Object adaptIncomingInvocation(int sourceVersion, Object data) throws Exception {
        return data;
    }

    /**
     * A null result means the invocation is not sent.
     */
    default Object adaptOutgoingInvocation(int targetVersion, Object data) throws Exception {
        return data;
    }

    /**
     * invocation is what was sent, so a result can be adapted per call.
     */
    default Object adaptIncomingReturn(int remoteVersion, Object invocation, Object result) throws Exception {
        return result;
    }

    /**
     * invocation may be null.
     */
    default Object adaptOutgoingReturn(int targetVersion, Object invocation, Object result) throws Exception {
        return result;
    }
}
