package com.garvozo.metro.impl.transport;

import com.garvozo.metro.protocolbuffers.ServerMsgHeaderProto;

/**
 * This record provides mechanism by which an intermediate transport (see {@see AbstractTransportAdapter}),
 * which is responsible for encoding messages, may wrap a {@see ServerMessage} for use with Stream Encoded messages
 * while propagating the generated protobuf header to the next layer.
 * @param header A protobuf formatted header message
 * @param serverMsg The ServerMessage with an attached ProtocolBuffer compatible stream
 */
public record ProtoStreamingMsg (ServerMsgHeaderProto.ServerMessageHeaderPB header, ServerMessage serverMsg) {

}
