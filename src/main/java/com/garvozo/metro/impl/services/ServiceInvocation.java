/*
 * Adds the target service's identifier to a function invocation, so a call is addressed by service
 * id, method name, parameter types and version.
 */
package com.garvozo.metro.impl.services;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class ServiceInvocation extends FunctionInvocation {
    private static final long serialVersionUID = 6659583483236121871L;

    String serviceId;

    public ServiceInvocation(String serviceId, int version, String methodName,
                             Class<?>[] argTypes, Object[] args, Annotation[] annotations) {

        super(version, methodName, argTypes, args, annotations);
        this.serviceId = serviceId;
    }

    public ServiceInvocation(String serviceId, int version, Method target, Object[] arguments) {
        super(version, target, arguments);
        this.serviceId = serviceId;
    }

    public ServiceInvocation(String serviceId, int version, String methodName, Class<?>[] argTypes, Object[] args) {
        super(version, methodName, argTypes, args);
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    @Override
    public String toString() {
        // Prefixes the parent's text with the service id, for example files#save([class
        // java.lang.String]).
        return String.format("%s#%s", serviceId, super.toString());
    }

    /**
     * Returns a new plain ServiceInvocation with the same service id, version, method name and
     * annotations; this object is left as it is, and subclass state such as a file path is not
     * carried over.
     */
    public ServiceInvocation modifyArguments(Class<?>[] newArgTypes, Object[] newArgs) {
        return new ServiceInvocation(
            serviceId,
            version,
            methodName,
            newArgTypes,
            newArgs,
            annotations);
    }
}
