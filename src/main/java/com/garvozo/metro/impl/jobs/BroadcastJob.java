package com.garvozo.metro.impl.jobs;

import com.garvozo.metro.api.Message;

/**
 * A posted message: no response is expected and the job completes once the message is handed on.
 */
public class BroadcastJob extends AbstractMessageTask<Void> {

    public BroadcastJob(Message message) {
        // No handler, so a posted message reports nothing back.
        super(message, null);
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public void messageSent() {
        super.messageSent();
        // Completes after super.messageSent, so the base work is done first.
        jobCF.complete(null);
    }
}
