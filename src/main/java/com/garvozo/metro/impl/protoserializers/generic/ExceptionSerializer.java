/*
 * Turns a Throwable and its chain of causes into nested protobuf messages that hold the class
 * name, message and stack frames, and rebuilds a throwable from them by reflection. Writing walks
 * the cause chain recursively, one nested message per level. Reading rebuilds the innermost cause
 * first so each outer exception can receive it through its constructor. When the named class
 * cannot be loaded or constructed, a more general type takes its place, so the result may be less
 * specific than the thrown one while keeping its message and frames.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.protocolbuffers.ExceptionProto.ExceptionPB;
import com.garvozo.metro.protocolbuffers.ExceptionProto.StackTracePB;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class ExceptionSerializer implements ProtobufSerializable<Throwable, ExceptionPB> {
    @Override
    public ExceptionPB getProtoMsgInstance() {
        return ExceptionPB.getDefaultInstance();
    }

    @Override
    public ExceptionPB toProtobufMessage(Throwable ex) throws ProtobufSerializationException {
        return buildExceptionPB(ex);
    }

    /**
     * Recurses once per cause, so a chain of three exceptions yields three nested messages.
     */
    private ExceptionPB buildExceptionPB(Throwable ex) throws ProtobufSerializationException {
        ExceptionPB.Builder exBuilder = ExceptionPB.newBuilder()
                .setExceptionClassName(ex.getClass().getName());
        // The message is set only when non-null, so hasMessage on the reading side tells a null
        // message from a present one.
        if (ex.getMessage() != null) {
            exBuilder.setMessage(ex.getMessage());
        }
        if (ex.getCause() != null) {
            exBuilder.setCause(buildExceptionPB(ex.getCause()));
        }

        List<StackTracePB> stackTrace = new ArrayList<>(ex.getStackTrace().length);
        for (StackTraceElement ste : ex.getStackTrace()) {
            StackTracePB.Builder stBuilder = StackTracePB.newBuilder()
                    .setDeclaringClass(ste.getClassName())
                    .setLineNumber(ste.getLineNumber())
                    .setMethodName(ste.getMethodName());
            // A frame without a file name leaves the field unset rather than passing null to a
            // generated protobuf setter, which rejects null.
            if (ste.getFileName() != null) {
                stBuilder.setFileName(ste.getFileName());
            }
            stackTrace.add(stBuilder.build());
        }
        exBuilder.addAllStacktrace(stackTrace);

        return exBuilder.build();
    }

    @Override
    public Throwable fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        ExceptionPB pb = (ExceptionPB) theMessage;
        return rebuildException(pb);
    }

    private Throwable rebuildException(ExceptionPB exPB) {
        Class exClazz = null;
        try {
            // Passing false loads the class without running its static initializers.
            exClazz = Class.forName(exPB.getExceptionClassName(), false, ExceptionSerializer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                // Falls back to the registry, which can map the name to a class this class loader
                // cannot resolve.
                exClazz = MetroProtobufRegistry.get().getJavaClassFor(exPB.getExceptionClassName());
            } catch (SerializableNotFoundException ex) {
                exClazz = Exception.class;
            }
        }
        // Covers a registry result of null and a name that resolves to a class outside the
        // Throwable hierarchy, either of which would break the casts below.
        if (exClazz == null || !Throwable.class.isAssignableFrom(exClazz)) {
            exClazz = Exception.class;
        }

        Throwable cause = null;
        // The cause is built before the outer exception so it can be handed to that exception's
        // constructor.
        if (exPB.hasCause()) {
            cause = rebuildException(exPB.getCause());
        }

        Throwable ret;
        // The constructor is picked by what is present: message and cause use (String, Throwable),
        // message alone uses (String), cause alone uses (Throwable), and neither uses the
        // no-argument form. getConstructor finds only public constructors.
        if (exPB.hasMessage()) {
            try {
                if (cause != null) {
                    Constructor ctor = exClazz.getConstructor(String.class, Throwable.class);
                    ret = (Throwable) ctor.newInstance(exPB.getMessage(), cause);
                } else {
                    Constructor ctor = exClazz.getConstructor(String.class);
                    ret = (Throwable) ctor.newInstance(exPB.getMessage());
                }
            } catch (ReflectiveOperationException e) {
                // If the wanted public constructor is missing or throws, a plain Throwable with
                // the same message is used, and it carries no cause.
                ret = new Throwable(exPB.getMessage());
            }
        } else {
            try {
                if (cause != null) {
                    Constructor ctor = exClazz.getConstructor(Throwable.class);
                    ret = (Throwable) ctor.newInstance(cause);
                } else {
                    Constructor ctor = exClazz.getConstructor();
                    ret = (Throwable) ctor.newInstance();
                }
            } catch (ReflectiveOperationException e) {
                // The same fallback without a message gives a bare Throwable, also without the
                // cause.
                ret = new Throwable();
            }
        }

        List<StackTracePB> stacktracePb = exPB.getStacktraceList();
        StackTraceElement[] stackTrace = new StackTraceElement[stacktracePb.size()];
        for (int i = 0; i < stacktracePb.size(); i++) {
            StackTracePB item = stacktracePb.get(i);
            stackTrace[i] = new StackTraceElement(item.getDeclaringClass(),
                    item.getMethodName(),
                    item.getFileName(),
                    item.getLineNumber());
        }

        // Replaces the trace captured when ret was constructed here with the frames of the
        // serialized exception.
        ret.setStackTrace(stackTrace);
        return ret;
    }

}
