package com.garvozo.metro.impl.jobs;

import com.garvozo.metro.api.Message;

import java.util.function.BiConsumer;

/**
 * A sent message: no response is expected and the job completes with true once the remote acknowledges delivery.
 */
public class ConfirmedDeliveryJob extends AbstractMessageTask<Boolean> {

    public ConfirmedDeliveryJob(Message message, BiConsumer<Boolean, Throwable> handler) {
        super(message, handler);
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public void deliveryAck() {
        super.deliveryAck();
        // Completes after super.deliveryAck, so the base class has handled the ack first.
        jobCF.complete(Boolean.TRUE);
    }
}
