/*
 * Encodes a list of Java arguments and their declared classes into AnyOpt protobuf entries plus a
 * list of class names, the shape AnyArgDeserializeBuilder reads back. Callers set classes() and
 * args(), call build(), then read getStringifiedArgClasses() and getAnyOptArgs() or getAnyArgs().
 * Each argument's serializer comes from ProtobufUtil.getSerializer. When none is found, a generic
 * JSON encoder registered for the class name is tried, and its output is sent as a
 * UserDefinedObject through UserDefinedJsonSerializer. The wrapNulls flag, fixed at construction,
 * chooses whether null arguments become an isNull marker or go to the serializer.
 */
package com.garvozo.metro.impl.protoserializers;

import com.google.protobuf.Any;
import com.google.protobuf.Message;
import com.google.gson.JsonElement;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyOptionalProto.AnyOpt;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.impl.protoserializers.generic.UserDefinedJsonSerializer;
import com.garvozo.metro.impl.protoserializers.generic.UserDefinedJsonSerializer.UserDefinedObject;
import com.garvozo.metro.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;

public class AnyArgSerializeBuilder {
    private final Logger logger;
    /**
     * When true, a null argument becomes an AnyOpt with isNull set and no Any; when false, the
     * null is passed to the chosen serializer.
     */
    private final boolean wrapNulls;

    private List<Class<?>> classes;
    private List<Object> args;
    private List<String> stringifiedArgClasses;
    private List<AnyOpt> anyArgs;
    private String diagnosticInfo = "n/a";

    private AnyArgSerializeBuilder(Logger theLogger, boolean wrapNulls) {
        logger = theLogger;
        this.wrapNulls = wrapNulls;
    }

    public static AnyArgSerializeBuilder newBuilder(Logger theLogger) {
        return new AnyArgSerializeBuilder(theLogger, false);
    }

    public static AnyArgSerializeBuilder newBuilder(Logger theLogger, boolean wrapNulls) {
        return new AnyArgSerializeBuilder(theLogger, wrapNulls);
    }

    public AnyArgSerializeBuilder diagnosticInfo(String diagnosticInfo) {
        this.diagnosticInfo = diagnosticInfo;
        return this;
    }

    public AnyArgSerializeBuilder classes(List<Class<?>> classes) {
        this.classes = classes;
        return this;
    }

    public AnyArgSerializeBuilder args(List<Object> args) {
        this.args = args;
        return this;
    }

    public List<String> getStringifiedArgClasses() {
        return this.stringifiedArgClasses;
    }

    /**
     * With wrapNulls, null entries have no arg set, so mapping to getArg would give an empty Any
     * and lose the null marker; the method refuses instead.
     */
    public List<Any> getAnyArgs() {
        if (wrapNulls) {
            throw new UnsupportedOperationException(
                    "Using this function with wrapNulls=true will result in lost null values in deserialized data");
        }
        return this.anyArgs.stream().map(AnyOpt::getArg).toList();
    }

    public List<AnyOpt> getAnyOptArgs() {
        return this.anyArgs;
    }

    public AnyArgSerializeBuilder build() throws ProtobufSerializationException {
        try {
            // Argument mismatches surface as IllegalArgumentException and are rewrapped so callers
            // handle a single exception type.
            checkArgs();
        } catch (IllegalArgumentException e) {
            throw new ProtobufSerializationException(e);
        }
        stringifiedArgClasses = new ArrayList<>();

        for (Class<?> clazz : classes) {
            // Class.getName gives, for example, "int" for int.class and "java.lang.String" for
            // String.class.
            stringifiedArgClasses.add(clazz.getName());
        }

        anyArgs = new ArrayList<>();
        // Without args only the class names are produced, and anyArgs stays empty.
        if (args != null) {
            for (int i = 0; i < classes.size(); i++) {
                Object arg = args.get(i);
                Class<?> argClazz = classes.get(i);
                ProtobufSerializable pb = null;
                try {
                    // The serializer is chosen from both the runtime value and the declared class.
                    pb = ProtobufUtil.getSerializer(Optional.of(logger), arg, argClazz);
                } catch (SerializableNotFoundException e) {
                    // Try generic json encoder if possible
                    MetroProtobufRegistry.GenericJsonEncoder jsonEncoder =
                            MetroProtobufRegistry.get().getGenericEncoder(argClazz.getName());
                    JsonElement json = null;
                    if (jsonEncoder != null) {
                        json = jsonEncoder.toJson(arg);
                    }
                    // The fallback fails, and the original lookup exception is rethrown, when no
                    // encoder is registered or the encoder returns null.
                    if (json != null) {
                        try {
                            pb = MetroProtobufRegistry.get().getByJavaClass(UserDefinedJsonSerializer.class);
                            // Argument and class are swapped so that the trace and the
                            // toProtobufMessage call below use the UserDefinedObject. The
                            // class-name list built earlier keeps the original declared name.
                            arg = new UserDefinedObject(json, argClazz.getName());
                            argClazz = UserDefinedJsonSerializer.class;
                        } catch (SerializableNotFoundException ex2) {
                            throw new ProtobufSerializationException(ex2);
                        }
                    } else {
                        throw new ProtobufSerializationException(e);
                    }
                }
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("Will use ProtobufSerializable '%s' to serialize arg class '%s' and object '%s'",
                            pb.getClass().getName(), StringUtils.getSourceClassName(argClazz), arg));
                }

                AnyOpt.Builder anyOptBuilder = AnyOpt.newBuilder();
                if (wrapNulls && arg == null) {
                    anyOptBuilder.setIsNull(true);
                } else {
                    // With wrapNulls false, a null argument reaches the serializer here, so how it
                    // is encoded depends on that serializer.
                    Message msg = pb.toProtobufMessage(arg);
                    anyOptBuilder.setArg(Any.pack(msg));
                }
                anyArgs.add(anyOptBuilder.build());
            }
        }

        return this;
    }

    /**
     * A null classes list is accepted only with null args, and when both lists are given their
     * sizes must match, for example two classes with three args fails.
     */
    private void checkArgs() throws IllegalArgumentException {
        if (classes == null && args != null) {
            throw new IllegalArgumentException("Arg classes list was null but args were not");
        } else if (classes != null && args != null && classes.size() != args.size()) {
            throw new IllegalArgumentException("Args list and arg types list are different lengths");
        }

    }
}
