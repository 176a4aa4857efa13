/*
 * Turns an outgoing message task into a ServerMessage for the next transport in the chain. The
 * payload is encoded with whatever codec the codec factory picks for it. A payload that is already
 * a ServerMessage passes through untouched. Otherwise the new message is registered with the RPC
 * task manager when a reply is expected, and stamped with the local server's encoded address.
 */
package com.garvozo.metro.impl.transport;

import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.common.Transport;
import com.garvozo.metro.impl.RpcTaskManager;

public class MessageEncodingAdapter extends AbstractTransportAdapter<MessageTask<?>, ServerMessage> {
    RpcTaskManager rpcMgr;

    public MessageEncodingAdapter(RpcTaskManager rpcMgr, CentralManager mgr, Transport<ServerMessage> transport) {
        super("jobToSvrMsg", transport, mgr);
        this.rpcMgr = rpcMgr;
    }

    @Override
    protected ServerMessage adaptData(MessageTask<?> data, ServerId targetAddress) throws Exception {
        Object obj = data.getData();
        // Such a message passes through with no codec lookup, no task registration and no _source_
        // header from this method.
        if (obj instanceof ServerMessage) {
            return (ServerMessage) obj;
        }
        Object dataObj = data.getData();
        MessageCodecFactory.CodecEncoder codec = MessageCodecFactory.get().getCodecEncoderFor(dataObj);

        // The null check keeps getClass() from failing; a null payload with trace on falls through
        // to the debug form instead.
        if (MetroLoggers.TRANSPORT_ENCODING_LOGGER.isTraceEnabled() && dataObj != null) {
            MetroLoggers.TRANSPORT_ENCODING_LOGGER.trace(
                    String.format("Using codec '%s' for class '%s' and object '%s'", codec.getId(), dataObj.getClass(), dataObj));
        } else if (MetroLoggers.TRANSPORT_ENCODING_LOGGER.isDebugEnabled()) {
            MetroLoggers.TRANSPORT_ENCODING_LOGGER.debug(String.format("Using codec '%s' for object '%s'", codec.getId(), dataObj));
        }

        ServerMessage ret = ServerMessage.createFor(data.getTargetIntent(), codec.getId(), codec);
        if (data.expectsResponse()) {
            rpcMgr.registerTask(ret, data);
        }
        ret.addHeaderValue("_source_", mgr.getServerAddress().toEncodedString());
        return ret;
    }
}
