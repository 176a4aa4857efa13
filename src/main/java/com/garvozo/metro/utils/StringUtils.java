package com.garvozo.metro.utils;

import org.jspecify.annotations.Nullable;

public class StringUtils {

    public static boolean isBlank(String value) {
        // Whitespace-only strings count as blank, as do null and empty.
        return value == null || "".equals(value.trim());
    }

    /**
     * Maps a name such as "int" or "java.lang.Integer" to its class; only the byte, short,
     * boolean, int, long, float and double primitives and their wrappers are covered, so "char"
     * and any other name give null.
     */
    public static @Nullable Class<?> getClassForPrimitive(String className) {
        if (className == null) {
            return null;
        }
        if (byte.class.getName().equals(className)) {
            return byte.class;
        } else if (Byte.class.getName().equals(className)) {
            return Byte.class;
        } else if (short.class.getName().equals(className)) {
            return short.class;
        } else if (Short.class.getName().equals(className)) {
            return Short.class;
        } else if (boolean.class.getName().equals(className)) {
            return boolean.class;
        } else if (Boolean.class.getName().equals(className)) {
            return Boolean.class;
        } else if (int.class.getName().equals(className)) {
            return int.class;
        } else if (Integer.class.getName().equals(className)) {
            return Integer.class;
        } else if (long.class.getName().equals(className)) {
            return long.class;
        } else if (Long.class.getName().equals(className)) {
            return Long.class;
        } else if (float.class.getName().equals(className)) {
            return float.class;
        } else if (Float.class.getName().equals(className)) {
            return Float.class;
        } else if (double.class.getName().equals(className)) {
            return double.class;
        } else if (Double.class.getName().equals(className)) {
            return Double.class;
        }
        return null;
    }

    /**
     * @param source The source object to get the name of.
     * @return The name of the source object plus "Array[]" in case its an array.
     *     Null is transformed to empty string.
     */
    public static String getSourceClassName(Object source) {
        if (source == null) {
            return "";
        }
        // For an array the JVM name is wrapped, e.g. an int[] gives "Array[[I]" and a String[]
        // gives "Array[[Ljava.lang.String;]".
        return source.getClass().isArray() ? "Array[%s]".formatted(source.getClass().getName()) : source.getClass().getName();
    }

    /**
     * @param clazz The source class to get the name of.
     * @return The name of the source class plus "Array[]" in case its an array.
     */
    public static String getSourceClassName(Class<?> clazz) {
        // Same format as the object overload; a null class is not handled and throws
        // NullPointerException.
        return clazz.isArray() ? "Array[%s]".formatted(clazz.getName()) : clazz.getName();
    }
}
