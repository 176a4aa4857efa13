/*
 * Opens files for reading after checks that report each failure with its own message, and orders
 * chunk files by the number in their extension.
 */
package com.garvozo.metro.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class MetroFileUtils {

    private static final String IS_DIRECTORY = "File '%s' exists but is a directory";
    private static final String NOT_READABLE = "File '%s' cannot be read";
    private static final String DOES_NOT_EXIST = "File '%s' does not exist";

    private MetroFileUtils() {
        // Block instantiation.
    }

    /**
     * Existence is checked first, so a missing path gives FileNotFoundException rather than a
     * plain IOException.
     */
    public static FileInputStream openInputStream(File file) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException(String.format(IS_DIRECTORY, file));
            }
            if (!file.canRead()) {
                throw new IOException(String.format(NOT_READABLE, file));
            }

            return new FileInputStream(file);
        } else {
            throw new FileNotFoundException(String.format(DOES_NOT_EXIST, file));
        }
    }

    /**
     * Sorts the array in place by numeric extension, so "part.2" comes before "part.10", unlike
     * string order. Names without a dot compare as equal, and a non-numeric extension makes
     * Integer.valueOf throw NumberFormatException.
     */
    public static void sortFileChunks(File[] chunks) {
        Arrays.sort(chunks, (a, b) -> {
            if (a.getName().lastIndexOf(".") == -1 || b.getName().lastIndexOf(".") == -1) {
                return 0;
            }
            String firstExt = a.getName().substring(a.getName().lastIndexOf(".") + 1);
            String secondExt = b.getName().substring(b.getName().lastIndexOf(".") + 1);
            Integer firstInt = Integer.valueOf(firstExt);
            Integer secondInt = Integer.valueOf(secondExt);
            return firstInt - secondInt;
        });
    }
}
