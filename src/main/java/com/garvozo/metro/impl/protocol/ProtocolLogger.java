/*
 * Wraps a LoggerEx so that every message carries the local system id and, when a connection is
 * known, a direction marker and remote name, all in the one text shape that logFormat builds. Each
 * logging call puts the connection id into the log4j MDC for that call alone and removes it
 * afterward. The static print methods turn headers and protobuf messages into readable text for
 * those log lines.
 */
package com.garvozo.metro.impl.protocol;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;
import com.garvozo.metro.protocolbuffers.ServerMsgHeaderProto;
import com.garvozo.metro.protocolbuffers.ServerMsgProto;

import org.apache.log4j.MDC;
import org.jspecify.annotations.Nullable;

public class ProtocolLogger {
    private transient LoggerEx logger;
    private String localSystemId;
    /**
     * Null when the two-argument constructor is used, in which case logFormat omits direction and
     * remote and setMdc adds nothing.
     */
    private RemoteSystemId connectionId;
    private String remoteName;
    private String direction;

    public ProtocolLogger(String logName, String localSystemId) {
        direction = "";
        this.logger = LoggerEx.newBuilder().eventSystem("metroConnectionEvent").build(logName);
        this.localSystemId = localSystemId;
    }

    /**
     * Receivers default remoteName to the connection's system name, while senders leave it null,
     * so logFormat falls back to connectionId.id until setRemoteName is called.
     */
    public ProtocolLogger(String logName, String localSystemId, RemoteSystemId connectionId, boolean isReceiver) {
        direction = "";
        this.logger = LoggerEx.newBuilder().eventSystem("metroConnectionEvent").build(logName);
        this.localSystemId = localSystemId;
        this.connectionId = connectionId;
        if (isReceiver) {
            // receiver
            direction = "<- incoming";
            this.remoteName = connectionId.getSystemName();
        }else {
            //sender
            direction = "-> outgoing";
        }

    }

    // allow users to override the default usage of the connectionId.getSystemName()
    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    /**
     * Example: with localSystemId 'A', a receiver whose remote is 'B' and method send gives "<-
     * incoming local='A' remote='B' method=send: msg".
     */
    public String logFormat(String method, String message) {
        if (connectionId == null) {
            return String.format("local='%s' method=%s: %s", localSystemId, method, message);
        } else {
            if (remoteName != null) {
                return String.format("%s local='%s' remote='%s' method=%s: %s", direction, localSystemId, this.remoteName, method, message);
            } else {
                return String.format("%s local='%s' remote='%s' method=%s: %s", direction, localSystemId, this.connectionId.id, method, message);

            }
        }
    }

    /**
     * MDC values are per thread, so the key set here is seen only by log calls on the same thread
     * until clearMdc runs.
     */
    private void setMdc() {
        if (connectionId != null) {
            MDC.put("gan-remote-connection-id", connectionId.id);
        }
    }

    /**
     * Removes the key unconditionally, so any value stored under it on this thread is dropped,
     * even when this logger has no connectionId.
     */
    private void clearMdc() {
        MDC.remove("gan-remote-connection-id");
    }

    public LoggerEx getLogger() {
        return logger;
    }

    public void trace(String method, String message) {
        setMdc();
        logger.trace(logFormat(method, message));
        clearMdc();
    }

    public void trace(String method, String message, Throwable ex) {
        setMdc();
        logger.trace(logFormat(method, message), ex);
        clearMdc();
    }

    public void debug(String method, String message) {
        setMdc();
        logger.debug(logFormat(method, message));
        clearMdc();
    }

    public void debug(String method, String message, Throwable ex) {
        setMdc();
        logger.debug(logFormat(method, message), ex);
        clearMdc();
    }

    public void info(String method, String message) {
        setMdc();
        logger.info(logFormat(method, message));
        clearMdc();
    }

    public void warn(String method, String message) {
        setMdc();
        logger.warn(logFormat(method, message));
        clearMdc();
    }

    public void warn(String method, String message, Throwable ex) {
        setMdc();
        logger.warn(logFormat(method, message), ex);
        clearMdc();
    }

    public void error(String method, String message) {
        setMdc();
        logger.error(logFormat(method, message));
        clearMdc();
    }

    public void error(String method, String message, Throwable ex) {
        setMdc();
        logger.error(logFormat(method, message), ex);
        clearMdc();
    }

    /**
     * Both fatal variants log at error level.
     */
    public void fatal(String method, String message) {
        this.setMdc();
        this.logger.error(this.logFormat(method, message));
        this.clearMdc();
    }

    public void fatal(String method, String message, Throwable ex) {
        this.setMdc();
        this.logger.error(this.logFormat(method, message), ex);
        this.clearMdc();
    }

    /**
     * Unlike the other methods, this passes the message straight through without logFormat's
     * prefix.
     */
    public void infoEvent(String message) {
        setMdc();
        logger.infoEvent(message);
        clearMdc();
    }

    // a way to print out the protocolHeader for debugging
    public static String printHeader(ProtocolHeader header) {
        // The summary leaves out senderUrl and shows the opcode through OpCodes.getOpcodeText
        // rather than as a number.
        String opCodeText = OpCodes.getOpcodeText(header.getOpCode());
        String trace = String.format("opCode=%s, subCode=%d, flags=%d, messageId=%d, " +
                        "senderId='%s', targetAddress='%s'",
                opCodeText, header.getSubCode(), header.getFlags(), header.getMessageId(),
                header.getSenderId(), header.getTargetAddress());
        return trace;
    }

    /**
     * Checks the level with the same MDC key present as the logging calls have.
     */
    public boolean isTraceEnabled() {
        setMdc();
        boolean enabled = logger.isTraceEnabled();
        clearMdc();
        return enabled;
    }

    public boolean isDebugEnabled() {
        setMdc();
        boolean enabled = logger.isDebugEnabled();
        clearMdc();
        return enabled;
    }

    public static String printServerMessage(ProtocolHeader header, ServerMsgHeaderProto.ServerMessageHeaderPB headerPB,
            ServerMsgProto.@Nullable ServerMessagePB messagePB) {
        String trace = printHeader(header);

        // A null messagePB still renders the header and header proto, with a note in place of the
        // message body.
        if (messagePB == null) {
            return String.format("Protocol header='%s'. ServerMessageHeaderPB='%s'. ServerMessagePB is not set, this may be a streaming message"
            ,trace, ProtobufUtil.protobufMsgToJson(headerPB));
        }
        return String.format("Protocol header='%s'. ServerMessageHeaderPB='%s'. ServerMessagePB='%s'",
                trace, ProtobufUtil.protobufMsgToJson(headerPB), ProtobufUtil.protobufMsgToJson(messagePB));
    }

}
