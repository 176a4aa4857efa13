// A small working stand-in for the host platform's class of the same name, written from this project's callers.
package com.garvozo.ignition.common;

import org.apache.commons.lang3.Strings;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

public final class TypeUtilities {

    private TypeUtilities() {
    }

    /** Null-safe; two nulls are equal. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return Strings.CI.equals(a, b);
    }

    /** Null-safe; two nulls are equal. */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Converts {@code value} to {@code target}: null stays null, an instance is returned as is, anything becomes a
     * String by toString, a Number becomes another number type or a Date (epoch milliseconds), and a String is parsed
     * to a Boolean or a number.
     *
     * @throws IllegalArgumentException when there is no such conversion or the text does not parse
     */
    public static <T> T coerceNullSafe(Object value, Class<T> target) {
        if (value == null || target.isInstance(value)) {
            return target.cast(value);
        }
        Object result = null;
        if (target == String.class) {
            result = value.toString();
        } else if (value instanceof Number n) {
            result = fromNumber(n, target);
        } else if (value instanceof String s) {
            result = target == Boolean.class ? Boolean.valueOf(s.trim()) : fromNumber(new BigDecimal(s.trim()), target);
        }
        if (result == null) {
            throw new IllegalArgumentException(String.format("Cannot coerce %s to %s", value.getClass().getName(), target.getName()));
        }
        return target.cast(result);
    }

    private static Object fromNumber(Number n, Class<?> target) {
        if (target == Byte.class) return n.byteValue();
        if (target == Short.class) return n.shortValue();
        if (target == Integer.class) return n.intValue();
        if (target == Long.class) return n.longValue();
        if (target == Float.class) return n.floatValue();
        if (target == Double.class) return n.doubleValue();
        if (target == Date.class) return new Date(n.longValue());
        return null;
    }
}
