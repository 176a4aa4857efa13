/*
 * Routes each VersionAdapter hook through a type check: when the invocation is a
 * ServiceInvocation, the matching abstract service method runs, and otherwise the input goes back
 * untouched. For returns the check is on the invocation, not on the result, so a return whose
 * invocation is null (which adaptOutgoingReturn allows) passes the result through unchanged.
 */
package com.garvozo.metro.api.versioning;

import com.garvozo.metro.impl.services.ServiceInvocation;

/**
 * A VersionAdapter for service calls: subclasses adapt ServiceInvocations; any other data, and a
 * return without its invocation, is passed through unchanged.
 */
public abstract class AbstractServiceVersionAdapter implements VersionAdapter {

    protected abstract ServiceInvocation adaptIncomingServiceInvocation(int sourceVersion, ServiceInvocation invocation);

    protected abstract Object adaptOutgoingServiceInvocation(int targetVersion, ServiceInvocation data);

    protected abstract Object adaptIncomingServiceReturn(int remoteVersion, ServiceInvocation invocation, Object result) throws Exception;

    protected abstract Object adaptOutgoingServiceReturn(int targetVersion, ServiceInvocation invocationData, Object result) throws Exception;

    @Override
    public Object adaptIncomingInvocation(int sourceVersion, Object data) throws Exception {
        return data instanceof ServiceInvocation si ? adaptIncomingServiceInvocation(sourceVersion, si) : data;
    }

    @Override
    public Object adaptOutgoingInvocation(int targetVersion, Object data) throws Exception {
        // The outgoing service hook may return null, which VersionAdapter defines as not sending
        // the invocation, so a subclass can drop calls an older peer cannot take.
        return data instanceof ServiceInvocation si ? adaptOutgoingServiceInvocation(targetVersion, si) : data;
    }

    @Override
    public Object adaptIncomingReturn(int remoteVersion, Object invocation, Object result) throws Exception {
        return invocation instanceof ServiceInvocation si ? adaptIncomingServiceReturn(remoteVersion, si, result) : result;
    }

    @Override
    public Object adaptOutgoingReturn(int targetVersion, Object invocation, Object result) throws Exception {
        return invocation instanceof ServiceInvocation si ? adaptOutgoingServiceReturn(targetVersion, si, result) : result;
    }
}
