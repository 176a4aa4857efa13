package com.garvozo.metro.api;

import com.codahale.metrics.Timer;

/**
 * The call timer kept for one diagnostic id.
 */
public class MessageStatistics {
    private final DiagnosticIdentifier id;
    private final Timer timer;

    /**
     * The timer is kept as given, so updates made through it show here.
     */
    public MessageStatistics(DiagnosticIdentifier id, Timer timer) {
        this.id = id;
        this.timer = timer;
    }

    public Timer getTimer() {
        return timer;
    }
}
