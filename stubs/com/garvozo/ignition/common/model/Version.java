// A small working stand-in for the host platform's class of the same name, written from this project's callers.
package com.garvozo.ignition.common.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A platform version {@code major[.minor[.rev[.build]]]}; missing parts are 0.
 */
public record Version(int major, int minor, int rev, int build) {
    private static final Pattern FORMAT = Pattern.compile("\\s*(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:\\.(\\d+))?.*", Pattern.DOTALL);

    /**
     * Parses the leading numbers of e.g. {@code 8.1.23} or {@code 8.1.23-beta1}; any suffix is ignored.
     *
     * @throws IllegalArgumentException if the text does not start with a number
     */
    public static Version parse(String text) {
        Matcher m = FORMAT.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException(String.format("Not a version: '%s'", text));
        }
        return new Version(part(m, 1), part(m, 2), part(m, 3), part(m, 4));
    }

    private static int part(Matcher m, int group) {
        return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
    }
}
