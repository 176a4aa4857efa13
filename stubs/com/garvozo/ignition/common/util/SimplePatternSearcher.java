// A small working stand-in for the host platform's class of the same name, written from this project's callers.
package com.garvozo.ignition.common.util;

import org.apache.commons.io.FilenameUtils;

public final class SimplePatternSearcher {

    private SimplePatternSearcher() {
    }

    /**
     * Matches the whole input against the pattern (trimmed), where {@code *} is any run of characters and {@code ?}
     * exactly one. Case-sensitive; a null input never matches.
     */
    public static boolean matches(String pattern, String input) {
        return FilenameUtils.wildcardMatch(input, pattern.trim());
    }
}
