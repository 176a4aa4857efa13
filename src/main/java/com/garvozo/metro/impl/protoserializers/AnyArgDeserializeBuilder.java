/*
 * Rebuilds a list of Java argument objects and their classes from protobuf Any values, each
 * resolved through MetroProtobufRegistry by its type URL. Callers set inputs with the fluent
 * setters, call build(), then read getArgs() and getArgClasses(). If argClasses() supplied the
 * class list, build only decodes values; otherwise it also resolves each class from a name string
 * paired by index with the argument. Null arguments travel as AnyOpt entries whose isNull flag is
 * set. When a value arrives as a user-defined JSON object, it is decoded again through a
 * registered generic decoder. Failures are rethrown as ProtobufDeserializationException carrying
 * the argument index and a JSON dump of the entry.
 */
package com.garvozo.metro.impl.protoserializers;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyOptionalProto.AnyOpt;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.impl.protoserializers.generic.UserDefinedJsonSerializer;
import com.garvozo.metro.impl.protoserializers.generic.UserDefinedJsonSerializer.UserDefinedObject;
import com.garvozo.metro.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class AnyArgDeserializeBuilder {

    /**
     * The first placeholder takes the argument index and the second takes the JSON rendering of
     * the failing AnyOpt.
     */
    private static final String ERR_MSG =
            "Exception thrown when deserializing ServiceInvocation. Arg index=[%d]. Message='%s'.";

    private final Logger logger;

    /**
     * Class names, index-aligned with anyArgs; build reads these only when argClasses() was not
     * called.
     */
    List<String> stringifiedArgClasses;
    List<ByteString> javaSerializedArgs;
    List<String> codecIds;
    /**
     * Both anyArgs() and anyArgsOpt() store here; the last call wins.
     */
    List<AnyOpt> anyArgs;

    /**
     * Set only by argClasses(); build uses it to choose between its two decoding paths.
     */
    boolean argClassesPrepopulated = false;

    /**
     * These two lists hold the output; originalArgs[i] and, on the name-resolving path,
     * argClassList[i] both describe argument i.
     */
    List<Class<?>> argClassList = new ArrayList<>();
    List<Object> originalArgs = new ArrayList<>();

    private AnyArgDeserializeBuilder(Logger theLogger) {
        logger = theLogger;
    }

    public static AnyArgDeserializeBuilder newBuilder(Logger theLogger) {
        return new AnyArgDeserializeBuilder(theLogger);
    }

    public AnyArgDeserializeBuilder stringifiedArgClasses(List<String> argClasses) {
        this.stringifiedArgClasses = argClasses;
        return this;
    }

    public AnyArgDeserializeBuilder javaSerializedArgs(List<ByteString> args) {
        this.javaSerializedArgs = args;
        return this;
    }

    public AnyArgDeserializeBuilder codecIds(List<String> theCodecs) {
        this.codecIds = theCodecs;
        return this;
    }

    /**
     * Each Any is wrapped with only arg set, so isNull is false and every entry is decoded as a
     * real value.
     */
    public AnyArgDeserializeBuilder anyArgs(List<Any> args) {
        this.anyArgs =
                args.stream().map(arg -> AnyOpt.newBuilder().setArg(arg).build()).toList();
        return this;
    }

    public AnyArgDeserializeBuilder anyArgsOpt(List<AnyOpt> args) {
        this.anyArgs = args;
        return this;
    }

    public AnyArgDeserializeBuilder argClasses(List<Class<?>> theArgClasses) {
        // This list is kept as given; on this path build neither clears it nor adds to it.
        this.argClassList = theArgClasses;
        argClassesPrepopulated = true;
        return this;
    }

    public List<Class<?>> getArgClasses() {
        return argClassList;
    }

    public List<Object> getArgs() {
        return originalArgs;
    }

    public AnyArgDeserializeBuilder build() throws ProtobufDeserializationException {
        if (!argClassesPrepopulated) {
            // The list is replaced, not cleared, so repeated builds on the name-resolving path do
            // not accumulate classes.
            argClassList = new ArrayList<>(this.stringifiedArgClasses.size());
        }

        // Values are reset on every build, so calling build twice yields one fresh list rather
        // than a doubled one.
        originalArgs = new ArrayList<>();

        if (argClassesPrepopulated) {
            buildWithPrepopulatedArgClasses();
        } else {
            // Iterate through anyArgs to get argClasses
            if (anyArgs.size() != stringifiedArgClasses.size()) {
                // Only this path checks lengths; the prepopulated path does not compare anyArgs
                // with the supplied class list.
                throw new ProtobufDeserializationException("Args list and arg types list are different lengths");
            }

            for (int i = 0; i < anyArgs.size(); i++) {
                AnyOpt item = anyArgs.get(i);
                ProtobufSerializable<?, ?> serializer = null;
                try {
                    // getIsNull() reads the flag's value, as the prepopulated path does, so a
                    // flag explicitly set to false keeps the real argument.
                    if (item.getIsNull()) {
                        originalArgs.add(null);
                    } else {
                        Any any = item.getArg();
                        serializer = MetroProtobufRegistry.get().getByTypeUrl(any.getTypeUrl());
                        deserializeArg(any, serializer, i);
                    }
                    // The class is resolved after the value is appended, so if this lookup throws,
                    // originalArgs already holds the decoded value at index i.
                    argClassList.add(getArgClass(stringifiedArgClasses.get(i)));
                } catch (SerializableNotFoundException e) {
                    // A non-null serializer here means the value decoded and the class name lookup
                    // failed. For UserDefinedJsonSerializer the appended value is a
                    // UserDefinedObject, so it is decoded through the generic JSON decoder, which
                    // replaces the entry. Its runtime class then stands in for the class that
                    // could not be resolved. A null serializer means the type URL itself was
                    // unknown, and that is reported as an error.
                    if (serializer instanceof UserDefinedJsonSerializer uds) {
                        try {
                            Object userDefinedArg = deserializeUserDefinedArg(item.getArg(), uds, i);
                            argClassList.add(userDefinedArg.getClass());
                        } catch (InvalidProtocolBufferException ex) {
                            String errMsg = String.format(ERR_MSG, i, ProtobufUtil.protobufMsgToJson(item));
                            throw new ProtobufDeserializationException(errMsg, e);
                        }
                    } else {
                        String errMsg = String.format(ERR_MSG, i, ProtobufUtil.protobufMsgToJson(item));
                        throw new ProtobufDeserializationException(errMsg, e);
                    }
                } catch (InvalidProtocolBufferException e) {
                    String errMsg = String.format(ERR_MSG, i, ProtobufUtil.protobufMsgToJson(item));
                    throw new ProtobufDeserializationException(errMsg, e);
                }
            }

        }
        return this;
    }

    /**
     * Each null flag adds a null, and each other entry adds one decoded value, so originalArgs
     * ends with exactly anyArgs.size() entries.
     */
    private void buildWithPrepopulatedArgClasses() throws ProtobufDeserializationException {
        for (int i = 0; i < anyArgs.size(); i++) {
            AnyOpt item = anyArgs.get(i);
            if (item.getIsNull()) {
                originalArgs.add(null);
            } else {
                try {
                    Any any = item.getArg();
                    ProtobufSerializable<?, ?> serializer =
                            MetroProtobufRegistry.get().getByTypeUrl(any.getTypeUrl());
                    deserializeArg(any, serializer, i);
                } catch (SerializableNotFoundException | InvalidProtocolBufferException | ProtobufDeserializationException e) {
                    String errMsg = String.format(ERR_MSG, i, ProtobufUtil.protobufMsgToJson(item));
                    throw new ProtobufDeserializationException(errMsg, e);
                }
            }
        }
    }

    private void deserializeArg(Any item, ProtobufSerializable<?, ?> serializer, int idx)
            throws InvalidProtocolBufferException, ProtobufDeserializationException {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Will use ProtobufSerializable '%s' to deserialize arg[%d]",
                    serializer.getClass().getName(), idx));
        }
        // The target class comes from the serializer's default message instance, so the Any's
        // payload must be of that message type or unpack throws InvalidProtocolBufferException.
        Message unpacked = item.unpack(serializer.getProtoMsgInstance().getClass());
        Object obj = serializer.fromProtobufMessage(unpacked);
        // The value is appended, not set; index alignment holds because entries are processed in
        // order and each adds exactly one value.
        originalArgs.add(obj);
    }

    private Object deserializeUserDefinedArg(Any item, UserDefinedJsonSerializer serializer, int idx)
            throws InvalidProtocolBufferException, ProtobufDeserializationException {
        if (logger.isTraceEnabled()) {
            logger.trace("Will use ProtobufSerializable '%s' to deserialize arg[%d]"
                    .formatted(serializer.getClass().getName(), idx));
        }
        Message unpacked = item.unpack(serializer.getProtoMsgInstance().getClass());
        // The Any is unpacked again here, giving a UserDefinedObject that holds the JSON and the
        // id of the encoder that produced it.
        UserDefinedObject udo = serializer.fromProtobufMessage(unpacked);
        MetroProtobufRegistry.GenericJsonDecoder decoder = MetroProtobufRegistry.get()
                .getGenericDecoder(udo.genericEncoderId());
        // An unregistered encoder id stops the whole build with this exception; it is not wrapped
        // with ERR_MSG.
        if (decoder == null) {
            throw new ProtobufDeserializationException("Could not find decoder for UserDefinedObject with id '%s'"
                    .formatted(udo.genericEncoderId()));
        }
        Object obj = decoder.fromJson(udo.jsonElement());
        // This overwrites the UserDefinedObject that deserializeArg appended at the same index, so
        // it needs that append to have happened first.
        originalArgs.set(idx, obj);
        return obj;
    }

    /**
     * Names that StringUtils.getClassForPrimitive maps to a class take precedence; every other
     * name goes to the registry, and a SerializableNotFoundException from it reaches the catch in
     * build.
     */
    private Class getArgClass(String className) throws SerializableNotFoundException {
        Class clazz = StringUtils.getClassForPrimitive(className);
        if (clazz != null) {
            return clazz;
        }
        return MetroProtobufRegistry.get().getJavaClassFor(className);
    }
}
