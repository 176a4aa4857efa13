package com.garvozo.metro.impl.transport;

import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.common.Transport;
import com.garvozo.metro.common.TransportMessage;

/*
*  Transport Adapter for converting *outgoing* protoDirect messages into the transport messages that
*  are then encoded onto the transport itself.
* */

public class ProtobufDirectTransportAdapter extends AbstractTransportAdapter<ProtoDirectMsg, TransportMessage> {

    public ProtobufDirectTransportAdapter(Transport<TransportMessage> targetTransport, CentralManager mgr) {
        super("protobufDirectToTransport", targetTransport, mgr);
    }

    @Override
    protected TransportMessage adaptData(ProtoDirectMsg data, ServerId targetAddress) throws Exception {
        // Wraps the header and body protobufs already built upstream; no further encoding happens
        // here.
        return TransportMessage.createFrom(data);
    }
}
