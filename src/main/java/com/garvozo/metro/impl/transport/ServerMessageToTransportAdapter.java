/*
 * Turns an outgoing ServerMessage into a TransportMessage for the underlying transport.
 */
package com.garvozo.metro.impl.transport;

import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.common.Transport;
import com.garvozo.metro.common.TransportMessage;

import java.io.InputStream;

public class ServerMessageToTransportAdapter extends AbstractTransportAdapter<ServerMessage, TransportMessage> {
    public ServerMessageToTransportAdapter(Transport<TransportMessage> transport, CentralManager mgr) {
        super("svrMsgToTransport", transport, mgr);
    }

    @Override
    protected TransportMessage adaptData(ServerMessage data, ServerId targetAddress) throws Exception {
        // The target address is not used; the framed header followed by the payload forms the
        // transport message.
        InputStream sendStream = data.getSendStream();
        return TransportMessage.createFrom(sendStream);
    }
}
