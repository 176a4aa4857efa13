package com.garvozo.metro.impl.transport;

import com.garvozo.metro.protocolbuffers.ServerMsgHeaderProto;
import com.garvozo.metro.protocolbuffers.ServerMsgProto;

/**
 * This record provides mechanism by which an intermediate transport (see {@see AbstractTransportAdapter}),
 * which is responsible for encoding messages, may propagate the generated protobuf messages to the next layer.
 * @param headerPb A protobuf formatted header message
 * @param message A protobuf formatted message
 */
public record ProtoDirectMsg (ServerMsgHeaderProto.ServerMessageHeaderPB headerPb, ServerMsgProto.ServerMessagePB message) {

}
