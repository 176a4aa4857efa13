/*
 * A task that always expects a response. A received value first closes the stats operation in the
 * base class, then completes the future with that value.
 */
package com.garvozo.metro.impl.jobs;

import com.garvozo.metro.api.Message;

import java.util.function.BiConsumer;

public class RpcJob<R> extends AbstractMessageTask {

    public RpcJob(Message message, BiConsumer handler) {
        super(message, handler);
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public void responseReceived(Object value) {
        super.responseReceived(value);
        LOGGER.trace(String.format("job %d: Response received: %s", jobId, value));
        jobCF.complete(value);
    }
}
