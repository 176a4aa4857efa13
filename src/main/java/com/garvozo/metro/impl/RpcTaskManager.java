/*
 * Pairs outgoing server messages with the tasks that await their replies. registerTask gives each
 * message a unique response intent name, made from a fixed prefix and a counter, and stores a
 * temporary RpcIntent under that name. The entry is removed when the task completes. An incoming
 * reply is looked up through isRpc and getRpcIntent, and its receive or failed call forwards the
 * data or error to the task.
 */
package com.garvozo.metro.impl;

import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.impl.jobs.RpcJob;
import com.garvozo.metro.impl.transport.ServerMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class RpcTaskManager {

    public static final String RPC_INTENT_PRE = "_rpc:";
    private static final String DISPLAY_RPC = "RPC handler for %s";

    /**
     * Starts at 0, and incrementAndGet is called first, so the first name is "_rpc:1".
     */
    private AtomicLong taskIdAcc = new AtomicLong();

    /**
     * Synchronized because registration and completion callbacks may run on different threads.
     */
    private Map<String, RpcIntent> outstandingTasks = Collections.synchronizedMap(new HashMap<>());

    private Logger logger;

    public RpcTaskManager(String loggerName) {
        logger = MetroLoggers.getLogger(loggerName);
    }

    public ServerMessage registerTask(final ServerMessage message, final MessageTask<?> job) {

        final Long taskId = taskIdAcc.incrementAndGet();
        final String respIntentName = RPC_INTENT_PRE + taskId.toString();

        message.addHeaderValue("_rpcintent_", respIntentName);
        // The entry is stored before the completion callback is attached, so the callback can find
        // it and remove it.
        outstandingTasks.put(respIntentName, new RpcIntent(respIntentName, job));

        logger.debug(String.format("Registered rpc task [%s/%s] for %s. Outstanding tasks: %d", taskId, respIntentName, message, outstandingTasks.size()));

        // When the task finishes, de-register it.
        job.whenComplete((v, e) -> {
            RpcIntent intent = outstandingTasks.remove(respIntentName);
            if (logger.isDebugEnabled()) {
                // Logs -1 as the duration when no entry was found under the name.
                logger.debug(String.format("Removed completed rpc intent '%s'. Completed in %d ms.", respIntentName, intent == null ? -1 : System.currentTimeMillis() - intent.getStart()));
            }
        });

        return message;
    }

    public boolean isRpc(String intentName) {
        // Only checks the prefix; a matching name may have no outstanding entry.
        return intentName.startsWith(RPC_INTENT_PRE);
    }

    public Intent getRpcIntent(String intentName) {
        // Returns null for unknown names and for tasks that have already completed and been
        // removed.
        return outstandingTasks.get(intentName);
    }

    public static class RpcIntent implements Intent {

        /**
         * Set when the intent is created, and used to report how long the task took to complete.
         */
        long start = System.currentTimeMillis();
        String name;
        MessageTask job;
        DiagnosticIdentifier id;

        public RpcIntent(String name, MessageTask job) {
            this.name = name;
            this.job = job;
            // The diagnostic id is derived from the task message's id through createResult.
            id = job.getMessage().getDiagnosticId().createResult();
        }

        public long getStart() {
            return start;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public DiagnosticIdentifier getDiagnosticId() {
            return id;
        }

        @Override
        public boolean isTemporaryIntent() {
            return true;
        }

        @Override
        public String getDisplayName() {
            String intentName = null;

            if (job instanceof RpcJob) {
                RpcJob rpcJob = (RpcJob)job;

                String targetIntent = job.getTargetIntent();
                // For an RpcJob aimed at this particular invoke target, the display name uses the
                // job's data instead, when there is data. Every other case uses the target intent
                // name.
                if ("_services.invoke_|2".equals(targetIntent) && rpcJob.getData() != null) {
                    intentName = String.format(DISPLAY_RPC, rpcJob.getData().toString());
                } else {
                    intentName = String.format(DISPLAY_RPC, job.getTargetIntent());
                }
            } else {
                intentName = String.format(DISPLAY_RPC, job.getTargetIntent());
            }
            return intentName;
        }

        @Override
        public Void receive(ServerId sourceServerAddr, Object data) throws Exception {
            // Returns null because the declared result type is Void; the reply data goes only to
            // the task.
            job.responseReceived(data);
            return null;
        }

        @Override
        public void failed(ServerId sourceServerAddr, Throwable error) {
            job.error(error);
        }
    }
}
