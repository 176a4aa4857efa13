/*
 * Converts an outgoing message task into a ProtoStreamingMsg: a serialized protobuf header plus a
 * ServerMessage whose payload is left to be streamed rather than serialized up front. It picks a
 * codec for the payload, builds a header keyed by task and diagnostic id, marks it with _source_
 * and _protostream_ entries, and registers the message with the RPC task manager when a reply is
 * expected. No body size is known at this point, so unlike the direct adapter it sets no gzip flag
 * and logs only the header.
 */
package com.garvozo.metro.impl.transport;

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
import com.garvozo.metro.impl.services.ServiceInvocation;
import com.garvozo.metro.impl.services.ServiceResponse;
import com.garvozo.metro.protocolbuffers.ServerMsgHeaderProto;

import org.slf4j.Logger;

/*
*  Transport Adapter for converting *outgoing* tasks into ProtoStreamingMsg objects.
*  The ProtoStreamingMsg objects can then be interpreted by a Streaming Protobuf Transport Serializer
*  and the streamed data can then be used as the message payload.
* */

public class ProtobufStreamingAdapter extends AbstractTransportAdapter<MessageTask<?>, ProtoStreamingMsg> {

    final RpcTaskManager rpcMgr;

    /**
     * Data is printed as a fixed <stream> placeholder because no body has been produced yet; these
     * formats also leave out the task id.
     */
    private static final String SVC_INVOCATION_LOG = "Encoding service call '%s': header='%s', data=<stream>";
    private static final String SVC_RESPONSE_LOG = "Encoding service response '%s': header='%s', data=<stream>";
    private static final String OTHER_LOG = "Encoding message '%s': header='%s', data=<stream>";

    final ServerMessageHeaderSerializer smHeaderSerializer = new ServerMessageHeaderSerializer();
    final Logger logger = MetroLoggers.getLogger("serializers.ProtobufEncoder.Streaming");
    
    public ProtobufStreamingAdapter(RpcTaskManager rpcMgr, CentralManager mgr, Transport<ProtoStreamingMsg> targetTransport) {
        super("jobToProtobufStream", targetTransport, mgr);
        this.rpcMgr = rpcMgr;
    }

    @Override
    protected ProtoStreamingMsg adaptData(MessageTask<?> data, ServerId targetAddress) throws Exception {
        // The payload is read from the task's message, and a ProtoStreamingMsg payload is
        // forwarded unchanged with no header or registration.
        Object obj = data.getMessage().getData();
        if (obj instanceof ProtoStreamingMsg ps) {
            return ps;
        }
        // The encoder lookup passes true as a second argument, unlike the single-argument lookup
        // in the direct adapter.
        MessageCodecFactory.CodecEncoder codecEncoder = MessageCodecFactory.get().getCodecEncoderFor(obj, true);

        long jobId = data.taskId();
        DiagnosticIdentifier diagnosticId = data.getMessage().getDiagnosticId();
        // Same form as the direct adapter: task 7 yields "7_" followed by the diagnostic id's
        // short form.
        String headerId = "%d_%s".formatted(jobId, diagnosticId.toStringShort());
        ServerMessage.ServerMessageHeader header = new ServerMessage.ServerMessageHeader(data.getMessage().getIntent(), codecEncoder.getId(), headerId);
        header.addHeaderValue("_source_", mgr.getServerAddress().toEncodedString());
        // Added before the header is serialized below, so the flag appears in the protobuf header
        // that is passed on.
        header.addHeaderValue("_protostream_", "true");
        ServerMessage ret = ServerMessage.createFor(header, codecEncoder);
        if (data.expectsResponse()) {
            // Only tasks that expect a reply are registered, together with the ServerMessage built
            // for them.
            rpcMgr.registerTask(ret, data);
        }

        ServerMsgHeaderProto.ServerMessageHeaderPB smHeaderPB = smHeaderSerializer.toProtobufMessage(header);
        if (logger.isDebugEnabled()) {
            if (obj instanceof ServiceInvocation) {
                String logMsg = String.format(SVC_INVOCATION_LOG,
                        data.getMessage().getDiagnosticId().toFriendlyName(),
                        ProtobufUtil.protobufMsgToJson(smHeaderPB)
                );
                logger.debug(logMsg);
            } else if (obj instanceof ServiceResponse) {
                String logMsg = String.format(SVC_RESPONSE_LOG,
                        data.getMessage().getDiagnosticId().toFriendlyName(),
                        ProtobufUtil.protobufMsgToJson(smHeaderPB)
                );
                logger.debug(logMsg);
            } else {
                String logMsg = String.format(OTHER_LOG,
                        data.getMessage().getDiagnosticId().toFriendlyName(),
                        ProtobufUtil.protobufMsgToJson(smHeaderPB)
                );
                logger.debug(logMsg);
            }
        }
        // ProtobufStreamingTransportAdapter builds its TransportMessage from this header and the
        // ServerMessage's source stream.
        return new ProtoStreamingMsg(smHeaderPB, ret);
    }
}
