/*
 * Checked exception whose message is always the fixed MSG text about the remote platform version.
 */
package com.garvozo.metro.api.ex;

public class IncompatibleException extends Exception {
    public static final String MSG = "Remote gateway platform version must be 8.0 or later to communicate with this gateway";

    public IncompatibleException() {
        super(MSG);
    }
}
