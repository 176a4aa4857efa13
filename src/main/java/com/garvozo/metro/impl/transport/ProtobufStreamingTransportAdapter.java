package com.garvozo.metro.impl.transport;

import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.common.Transport;
import com.garvozo.metro.common.TransportMessage;

/*
*  Transport Adapter for converting *outgoing* protoStreaming messages into the transport messages that
*  are then encoded onto the transport itself.
* */

public class ProtobufStreamingTransportAdapter extends AbstractTransportAdapter<ProtoStreamingMsg, TransportMessage> {

    public ProtobufStreamingTransportAdapter(Transport<TransportMessage> targetTransport, CentralManager mgr) {
        // Shares the id "protobufDirectToTransport" with the direct adapter, so trace logs and
        // toString cannot tell the two apart.
        super("protobufDirectToTransport", targetTransport, mgr);
    }

    @Override
    protected TransportMessage adaptData(ProtoStreamingMsg data, ServerId targetAddress) throws Exception {
        // Only the header and the ServerMessage's source stream move on, and the stream is read
        // later by the transport.
        return TransportMessage.createFrom(data.header(), data.serverMsg().getSourceStream());
    }
}
