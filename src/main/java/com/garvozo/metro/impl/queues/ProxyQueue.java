/*
 * Queues message tasks under a fixed ID at above-normal priority, metering each one by its target
 * intent before it is enqueued.
 */
package com.garvozo.metro.impl.queues;

import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.api.QueuePriority;

import java.util.Properties;

public class ProxyQueue extends StandardQueue {

    public static final String ID = "_proxy_";

    public ProxyQueue(Properties proxySettings) {
        super(ID, QueuePriority.AboveNormal, proxySettings);
    }

    public void send(MessageTask job) {
        String remoteCall = job.getTargetIntent();
        // All RPC calls are metered under one shared name
        if (remoteCall.startsWith("_rpc:")) {
            remoteCall = "RPC proxy call";
        }
        // Metering happens before enqueueing, so "_rpc:lookup" and "_rpc:save" both count toward
        // "RPC proxy call".
        updateMeter(remoteCall);
        enqueueAndNotify(job);
    }
}
