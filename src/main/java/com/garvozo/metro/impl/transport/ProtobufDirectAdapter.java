/*
 * Converts an outgoing message task into a ProtoDirectMsg pair: a protobuf header and a protobuf
 * body built up front from the payload. It picks a codec for the payload, builds a header keyed by
 * task and diagnostic id, copies that header id back onto the diagnostic identifier, and registers
 * the message with the RPC task manager when a reply is expected. A body whose serialized size
 * exceeds the configured threshold gets a _pb_gzip_ flag in the header before the header is
 * serialized. When called through the base class's handle, the remote version thread-local and
 * logging context are set while this runs.
 */
package com.garvozo.metro.impl.transport;

import com.garvozo.metro.SystemProps;
import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.common.Transport;
import com.garvozo.metro.impl.RpcTaskManager;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;
import com.garvozo.metro.impl.protoserializers.ServerMessageHeaderSerializer;
import com.garvozo.metro.impl.protoserializers.ServerMessageSerializer;
import com.garvozo.metro.impl.services.ServiceInvocation;
import com.garvozo.metro.impl.services.ServiceResponse;
import com.garvozo.metro.protocolbuffers.ServerMsgHeaderProto;
import com.garvozo.metro.protocolbuffers.ServerMsgProto;

import org.slf4j.Logger;

/*
*  Transport Adapter for converting *outgoing* tasks into ProtoDirectMsg objects.
*  The ProtoDirectMsg objects can then be interpreted by the Direct Transport Serializer and
*  the ProtoDirectMsg data can then be used to construct the protobuf message.
* */

public class ProtobufDirectAdapter extends AbstractTransportAdapter<MessageTask<?>, ProtoDirectMsg> {

    /**
     * Debug formats show only the header as JSON; the trace formats below also append the full
     * body, which can be large.
     */
    private static final String SVC_INVOCATION_DEBUG_LOG = "Encoding job %d for service call '%s': header='%s'";
    private static final String SVC_INVOCATION_TRACE_LOG = "Encoding job %d for service call '%s': header='%s', data='%s'";
    private static final String SVC_RESPONSE_DEBUG_LOG = "Encoding job %d service response '%s': header='%s'";
    private static final String SVC_RESPONSE_TRACE_LOG = "Encoding job %d service response '%s': header='%s', data='%s'";
    private static final String OTHER_DEBUG_LOG = "Encoding job %d message '%s': header='%s'";
    private static final String OTHER_TRACE_LOG = "Encoding job %d message '%s': header='%s', data='%s'";

    final RpcTaskManager rpcMgr;
    final ServerMessageHeaderSerializer smHeaderSerializer = new ServerMessageHeaderSerializer();
    final ServerMessageSerializer smSerializer = new ServerMessageSerializer();
    final Logger logger = MetroLoggers.getLogger("serializers.ProtobufEncoder.Direct");
    /**
     * Read once at construction; a value of zero or below turns the gzip flag off entirely.
     */
    final Integer protobufGzipThreshold = SystemProps.PROTOBUF_GZIP_THRESHOLD.getValue();

    public ProtobufDirectAdapter(RpcTaskManager rpcMgr, CentralManager mgr, Transport<ProtoDirectMsg> targetTransport) {
        super("jobToProtobufMsg", targetTransport, mgr);
        this.rpcMgr = rpcMgr;
    }

    @Override
    protected ProtoDirectMsg adaptData(MessageTask<?> data, ServerId targetAddress) throws Exception {
        Object obj = data.getData();
        // An already-built ProtoDirectMsg is forwarded as is, skipping header creation, task
        // registration and the gzip check.
        if (obj instanceof ProtoDirectMsg ps) {
            return ps;
        }
        MessageCodecFactory.CodecEncoder codec = MessageCodecFactory.get().getCodecEncoderFor(obj);

        long jobId = data.taskId();
        DiagnosticIdentifier diagnosticId = data.getMessage().getDiagnosticId();
        // The header id is the task id, an underscore, then the short diagnostic form; task 42
        // gives "42_" followed by that short form.
        String headerId = "%d_%s".formatted(jobId, diagnosticId.toStringShort());
        ServerMessage.ServerMessageHeader header = new ServerMessage.ServerMessageHeader(data.getTargetIntent(), codec.getId(), headerId);

        header.addHeaderValue("_source_", mgr.getServerAddress().toEncodedString());
        // Copies the header's _headerid_ entry onto the diagnostic id, or an empty string when the
        // header holds no such entry.
        data.getMessage().getDiagnosticId().setHeaderId(
                (String) header.getHeadersValues()
                        .getOrDefault(
                                "_headerid_",
                                ""
                        )
        );
        ServerMessage sm = ServerMessage.createForDirectEncoded(header, obj);
        // Only tasks that expect a reply are registered, together with the ServerMessage built for
        // them.
        if (data.expectsResponse()) {
            rpcMgr.registerTask(sm, data);
        }

        // The body is serialized before the size check because the threshold is compared against
        // its serialized byte size.
        ServerMsgProto.ServerMessagePB smPB = (ServerMsgProto.ServerMessagePB) smSerializer.toProtobufMessage(sm);

        // Compress only when a positive threshold is configured and the message exceeds it
        if (protobufGzipThreshold > 0 && smPB.getSerializedSize() > protobufGzipThreshold) {
            if (logger.isTraceEnabled()) {
                logger.trace(
                        "Protobuf message with _headerid_='{}' will be gzip compressed",
                        header.getHeadersValues().getOrDefault("_headerid_", "UNKNOWN")
                );
            }
            // Only the flag is set here; this method does not compress the body. With a threshold
            // of 1024, a 1500-byte body sets the flag, while a body of exactly 1024 bytes does
            // not, because the test is strictly greater.
            header.addHeaderValue("_pb_gzip_", "true");
        }

        // Serialized after the gzip check so that the flag, when added, is carried in the protobuf
        // header.
        ServerMsgHeaderProto.ServerMessageHeaderPB smHeaderPB = smHeaderSerializer.toProtobufMessage(header);

        // Trace logging converts both header and body to JSON, so it runs only when trace is on;
        // otherwise debug logs the header alone. Invocations, responses and other payloads differ
        // only in the wording of the line.
        if (logger.isTraceEnabled()) {
            if (obj instanceof ServiceInvocation) {
                String logMsg = String.format(SVC_INVOCATION_TRACE_LOG,
                        data.taskId(),
                        data.getMessage().getDiagnosticId().toFriendlyName(),
                        ProtobufUtil.protobufMsgToJson(smHeaderPB),
                        ProtobufUtil.protobufMsgToJson(smPB)
                );
                logger.trace(logMsg);
            } else if (obj instanceof ServiceResponse) {
                String logMsg = String.format(SVC_RESPONSE_TRACE_LOG,
                        data.taskId(),
                        data.getMessage().getDiagnosticId().toFriendlyName(),
                        ProtobufUtil.protobufMsgToJson(smHeaderPB),
                        ProtobufUtil.protobufMsgToJson(smPB)
                );
                logger.trace(logMsg);
            } else {
                String logMsg = String.format(OTHER_TRACE_LOG,
                        data.taskId(),
                        data.getMessage().getDiagnosticId().toFriendlyName(),
                        ProtobufUtil.protobufMsgToJson(smHeaderPB),
                        ProtobufUtil.protobufMsgToJson(smPB)
                );
                logger.trace(logMsg);
            }
        } else if (logger.isDebugEnabled()) {
            if (obj instanceof ServiceInvocation) {
                String logMsg = String.format(SVC_INVOCATION_DEBUG_LOG,
                        data.taskId(),
                        data.getMessage().getDiagnosticId().toFriendlyName(),
                        ProtobufUtil.protobufMsgToJson(smHeaderPB)
                );
                logger.debug(logMsg);
            } else if (obj instanceof ServiceResponse) {
                String logMsg = String.format(SVC_RESPONSE_DEBUG_LOG,
                        data.taskId(),
                        data.getMessage().getDiagnosticId().toFriendlyName(),
                        ProtobufUtil.protobufMsgToJson(smHeaderPB)
                );
                logger.debug(logMsg);
            } else {
                String logMsg = String.format(OTHER_DEBUG_LOG,
                        data.taskId(),
                        data.getMessage().getDiagnosticId().toFriendlyName(),
                        ProtobufUtil.protobufMsgToJson(smHeaderPB)
                );
                logger.debug(logMsg);
            }
        }
        // Header and body travel together; a ProtobufDirectTransportAdapter further down can turn
        // this pair into a TransportMessage.
        return new ProtoDirectMsg(smHeaderPB, smPB);
    }
}
