// A small working stand-in for the host platform's class of the same name, written from this project's callers.
package com.garvozo.ignition.common.util;

import java.io.IOException;
import java.nio.file.Path;

public final class SecurePathUtils {

    private SecurePathUtils() {
    }

    /**
     * Resolves {@code fileName} against {@code baseDir}, refusing any result outside it.
     *
     * @throws IOException if the resolved path is not under {@code baseDir}
     */
    public static Path resolvePath(Path baseDir, String fileName) throws IOException {
        Path base = baseDir.toAbsolutePath().normalize();
        Path resolved = base.resolve(fileName).normalize();
        if (!resolved.startsWith(base)) {
            throw new IOException(String.format("Path '%s' is outside of folder '%s'", fileName, base));
        }
        return resolved;
    }
}
