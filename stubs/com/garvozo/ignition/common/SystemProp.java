// A small working stand-in for the host platform's class of the same name, written from this project's callers.
package com.garvozo.ignition.common;

import org.jspecify.annotations.Nullable;

import java.util.function.Function;

/**
 * One JVM system property, read under its name or else under a legacy alternate key, on every call.
 *
 * @param <T> the type of the value
 */
public final class SystemProp<T> {
    private final String name;
    private final @Nullable String altKey;
    private final T defaultValue;
    private final Function<String, T> parser;

    private SystemProp(String name, @Nullable String altKey, T defaultValue, Function<String, T> parser) {
        this.name = name;
        this.altKey = altKey;
        this.defaultValue = defaultValue;
        this.parser = parser;
    }

    /**
     * @param descKey the key of the description in the bundles registered with {@link BundleUtil}
     */
    public static SystemProp<Long> forLong(String name, @Nullable String altKey, String descKey, long defaultValue) {
        return new SystemProp<>(name, altKey, defaultValue, Long::valueOf);
    }

    public static SystemProp<Boolean> forBoolean(String name, @Nullable String altKey, String descKey, boolean defaultValue) {
        return new SystemProp<>(name, altKey, defaultValue, Boolean::valueOf);
    }

    public static SystemProp<Integer> forInteger(String name, @Nullable String altKey, String descKey, int defaultValue) {
        return new SystemProp<>(name, altKey, defaultValue, Integer::valueOf);
    }

    /**
     * Returns the value set under the name, or else under the alternate key; null when neither is set or the text
     * does not parse. The default is not applied.
     */
    public @Nullable T getValueOrNull() {
        String text = System.getProperty(name);
        if (text == null && altKey != null) {
            text = System.getProperty(altKey);
        }
        if (text == null) {
            return null;
        }
        try {
            return parser.apply(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns the value that has been set, or else the default; never null.
     */
    public T getValue() {
        T value = getValueOrNull();
        return value != null ? value : defaultValue;
    }
}
