// A small working stand-in for the host platform's class of the same name, written from this project's callers.
package com.garvozo.ignition.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashSet;
import java.util.Set;

/**
 * An ObjectInputStream that resolves only the allowed classes and their superclasses (a serialized Integer names
 * Number too), and no proxies. Anything else is rejected with an InvalidClassException before it is loaded.
 */
public class SaferObjectInputStream extends ObjectInputStream {
    private final Set<String> allowedNames = new HashSet<>();

    public SaferObjectInputStream(InputStream in, Set<Class<?>> allowed) throws IOException {
        super(in);
        for (Class<?> c : allowed) {
            for (; c != null; c = c.getSuperclass()) {
                allowedNames.add(c.getName());
            }
        }
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!allowedNames.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Class is not allowed");
        }
        return super.resolveClass(desc);
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
        throw new InvalidClassException("Proxy classes are not allowed");
    }
}
