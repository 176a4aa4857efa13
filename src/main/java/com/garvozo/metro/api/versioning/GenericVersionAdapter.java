/*
 * Passes service invocations and return values across versions unchanged: each of the four
 * adaptation hooks ignores the version number and returns the same object it was given.
 */
package com.garvozo.metro.api.versioning;

import com.garvozo.metro.impl.services.ServiceInvocation;

public class GenericVersionAdapter extends AbstractServiceVersionAdapter {

    @Override
    protected ServiceInvocation adaptIncomingServiceInvocation(int sourceVersion, ServiceInvocation invocation) {
        return invocation;
    }

    @Override
    protected Object adaptOutgoingServiceInvocation(int targetVersion, ServiceInvocation data) {
        return data;
    }

    @Override
    protected Object adaptIncomingServiceReturn(int remoteVersion, ServiceInvocation invocation, Object result) throws Exception {
        return result;
    }

    @Override
    public Object adaptOutgoingServiceReturn(int targetVersion, ServiceInvocation invocationData, Object result) throws Exception {
        return result;
    }

}
