/*
 * Holds a function call as data: the method name, parameter types, argument values, the method's
 * annotations and a call version number, so it can be serialized and replayed elsewhere. The
 * Method-based constructor copies the name, parameter types and annotations from the reflected
 * method; the other constructors take them as given.
 */
package com.garvozo.metro.impl.services;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;

public class FunctionInvocation implements Serializable {
    private static final long serialVersionUID = 8992342512108024508L;

    String methodName;
    Class<?>[] argTypes;
    Object[] arguments;
    Annotation[] annotations;
    /**
     * Version numbers below 2 make ServiceResponse return bare results and throw failures rather
     * than wrapping them.
     */
    int version = 0;

    public FunctionInvocation(int version, String methodName, Class<?>[] argTypes, Object[] args, Annotation[] annotations) {
        this.version = version;
        this.methodName = methodName;
        this.argTypes = argTypes;
        this.arguments = args;
        this.annotations = annotations;
    }

    public FunctionInvocation(int version, Method target, Object[] arguments) {
        this.version = version;
        methodName = target.getName();
        argTypes = target.getParameterTypes();
        this.arguments = arguments;
        annotations = target.getAnnotations();
    }

    /**
     * Annotations stay null here until setAnnotations is called.
     */
    public FunctionInvocation(int version, String methodName, Class<?>[] argTypes, Object[] args) {
        this.version = version;
        this.methodName = methodName;
        this.argTypes = argTypes;
        this.arguments = args;
    }

    public int getVersion() {
        return version;
    }

    public String getMethodName() {
        return methodName;
    }

    public Annotation[] getAnnotations() {
        return annotations;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public Class<?>[] getArgTypes() {
        return argTypes;
    }

    @Override
    public String toString() {
        // Gives the method name and parameter types without arguments, for example save([class
        // java.lang.String]).
        return String.format("%s(%s)", methodName, Arrays.toString(argTypes));
    }

    public void setAnnotations(Annotation[] updated) {
        annotations = updated;
    }
}
