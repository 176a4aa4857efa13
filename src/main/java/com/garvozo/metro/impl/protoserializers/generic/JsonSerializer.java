/*
 * Converts Gson JSON trees to a protobuf message that holds one of four kinds: objects and arrays
 * as JSON text, primitives as a string, boolean, long or double field, and null as a flag. Reading
 * checks those kinds in the same order and rebuilds the matching JsonElement, parsing object and
 * array text with the same Gson instance that wrote it. Numbers can change form on the way, so a
 * whole-valued 3.0 comes back as 3.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;
import com.garvozo.metro.protocolbuffers.JsonProto.JsonArrayPB;
import com.garvozo.metro.protocolbuffers.JsonProto.JsonElementPB;
import com.garvozo.metro.protocolbuffers.JsonProto.JsonObjectPB;
import com.garvozo.metro.protocolbuffers.JsonProto.JsonPrimitivePB;
import java.math.BigDecimal;

public class JsonSerializer implements ProtobufSerializable<JsonElement, JsonElementPB> {
    /**
     * Built with serializeNulls, so object members whose value is JSON null stay in the text as
     * "key": null instead of being dropped.
     */
    private final Gson gson;

    public JsonSerializer() {
        gson = new GsonBuilder().serializeNulls().create();
    }

    @Override
    public JsonElementPB getProtoMsgInstance() {
        return JsonElementPB.getDefaultInstance();
    }

    @Override
    public JsonElementPB toProtobufMessage(JsonElement jsonElement) throws ProtobufSerializationException {
        var builder = JsonElementPB.newBuilder();
        if (jsonElement instanceof JsonObject jsonObject) {
            var asString = gson.toJson(jsonObject);
            builder.setJsonObject(JsonObjectPB.newBuilder().setAsString(asString).build());
        } else if (jsonElement instanceof JsonArray jsonArray) {
            var asString = gson.toJson(jsonArray);
            builder.setJsonArray(JsonArrayPB.newBuilder().setAsString(asString).build());
        } else if (jsonElement instanceof JsonPrimitive primitive) {
            var primitiveBuilder = JsonPrimitivePB.newBuilder();
            // String is tested before the number branch, so the text "12" stays text and is not
            // turned into a number.
            if (primitive.isString()) {
                primitiveBuilder.setString(primitive.getAsString());
            } else if (primitive.isBoolean()) {
                primitiveBuilder.setBoolean(primitive.getAsBoolean());
            } else {
                // Protobuf does not have a simple generic "Number" type, so we do this
                double number = primitive.getAsDouble();
                // Whole-valued numbers go as a long and others as a double. For example, 3.0
                // becomes long 3 and 2.5 stays a double. Integers above 2^53 lose precision at
                // getAsDouble but are then re-read exactly through getAsLong. Whole numbers outside
                // the long range go as a double.
                if (number == Math.ceil(number) && !Double.isInfinite(number)
                        && primitive.getAsBigDecimal().compareTo(BigDecimal.valueOf(primitive.getAsLong())) == 0) {
                    // For example, 9007199254740993 reads as the double 9007199254740992.0 and
                    // passes the whole-value test. The BigDecimal check against getAsLong then
                    // confirms the exact long, which is sent unchanged.
                    primitiveBuilder.setLong(primitive.getAsLong());
                } else {
                    primitiveBuilder.setDouble(number);
                }
            }
            builder.setJsonPrimitive(primitiveBuilder.build());
        } else if (jsonElement instanceof JsonNull) {
            builder.setJsonNull(true);
        } else {
            // Reached for any JsonElement subclass other than the four Gson types.
            throw new ProtobufSerializationException("Element '%s' cannot be serialized".formatted(jsonElement.toString()));
        }
        return builder.build();
    }

    @Override
    public JsonElement fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (JsonElementPB) theMessage;
        // The guards run top to bottom and the first kind found present wins.
        return switch (pb) {
            case JsonElementPB p when p.hasJsonObject() ->
                    gson.fromJson(p.getJsonObject().getAsString(), JsonObject.class);
            case JsonElementPB p when p.hasJsonArray() ->
                    gson.fromJson(p.getJsonArray().getAsString(), JsonArray.class);
            case JsonElementPB p when p.hasJsonPrimitive() -> {
                var primitive = p.getJsonPrimitive();
                if (primitive.hasString()) {
                    yield new JsonPrimitive(primitive.getString());
                }
                if (primitive.hasBoolean()) {
                    yield new JsonPrimitive(primitive.getBoolean());
                }
                if (primitive.hasLong()) {
                    // Long is tried before double, so a whole number written as a long returns as
                    // a Long primitive rather than a Double.
                    yield new JsonPrimitive(primitive.getLong());
                }
                // Any primitive with no string, boolean or long set lands here, and one with no
                // field at all reads as 0.0, the protobuf default.
                yield new JsonPrimitive(primitive.getDouble());
            }
            case JsonElementPB p when p.hasJsonNull() -> JsonNull.INSTANCE;
            // A message with none of the four kinds set fails here, and the message is rendered as
            // JSON for the error text.
            default -> throw new ProtobufDeserializationException("Element cannot be deserialized: '%s'".formatted(ProtobufUtil.protobufMsgToJson(pb)));
        };
    }
}
