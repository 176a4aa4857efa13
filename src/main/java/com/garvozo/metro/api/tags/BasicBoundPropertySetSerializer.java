/*
 * Converts a BasicBoundPropertySet to and from a BasicBoundPropertySetPB, split into plain
 * property values and bound properties. Plain values are encoded by AnyObjectSerializer; when the
 * property's type name is listed in TagGsonReference.tagGsonClasses, the value is first turned
 * into a JSON string with the shared tag Gson and parsed back from JSON on read. Bound properties
 * carry only their binding, which BoundValueSerializer writes and reads. On read, each plain
 * property's Java class is looked up in tagGsonClasses first and then in MetroProtobufRegistry,
 * and a type that cannot be resolved fails the whole message.
 */
package com.garvozo.metro.api.tags;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.google.gson.JsonSyntaxException;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicBoundPropertySetProto.BasicBoundPropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.BasicBoundPropertySetProto.BoundPropertyValuePB;
import com.garvozo.ignition.common.protocolbuffers.BasicBoundPropertySetProto.BoundValuePB;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertyProto.BasicPropertyPB;
import com.garvozo.ignition.common.protocolbuffers.PropertyValueProto.PropertyValuePB;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.garvozo.metro.impl.protoserializers.ProtobufUtil.protobufMsgToJson;

public class BasicBoundPropertySetSerializer
    implements ProtobufSerializable<BasicBoundPropertySet, BasicBoundPropertySetPB> {
    /**
     * Named "gateway.serializers." plus the simple class name, for example
     * gateway.serializers.BasicBoundPropertySetSerializer; written to only during deserialization,
     * at debug level.
     */
    private final Logger logger = LoggerFactory.getLogger("gateway.serializers." + this.getClass().getSimpleName());
    /**
     * Encodes and decodes each plain value payload in both directions, whether it is a raw object
     * or a tag Gson JSON string.
     */
    private final AnyObjectSerializer valueSerializer = new AnyObjectSerializer();
    private final BoundValueSerializer boundValueSerializer = new BoundValueSerializer();

    /**
     * Default instance of the message type this serializer produces and accepts.
     */
    @Override
    public BasicBoundPropertySetPB getProtoMsgInstance() {
        return BasicBoundPropertySetPB.getDefaultInstance();
    }

    @Override
    public BasicBoundPropertySetPB toProtobufMessage(BasicBoundPropertySet propertySet) throws
        ProtobufSerializationException {

        List<PropertyValue> propVals = propertySet.getValues();

        // Sized for every value, but bound entries are skipped below, so the list can end up
        // shorter than propVals.
        List<PropertyValuePB> propValPbs = new ArrayList<>(propVals.size());

        // First, handle non-bound values

        for (PropertyValue pv : propVals) {
            // Bindings are written in the second loop from getBoundProperties, so they are left
            // out of the plain values here.
            if (pv.getValue() instanceof BoundValue) {
                continue; // Skip the values that represent a binding
            }

            // The name and type name stored here are what fromProtobufMessage later uses to
            // rebuild the property and resolve its class.
            BasicPropertyPB propPb = BasicPropertyPB.newBuilder()
                .setName(pv.getProperty().getName())
                .setType(pv.getProperty().getType().getName())
                .build();

            Object value;
            // The choice depends on the declared property type's name, not on the value's runtime
            // class; for example, a property typed AlarmConfiguration is sent as a JSON string.
            boolean useTagGson = TagGsonReference.tagGsonClasses.containsKey(pv.getProperty().getType().getName());
            if (useTagGson) {
                // Passing AlarmConfiguration.class makes Gson serialize by that declared type
                // instead of the value's runtime class.
                if (pv.getValue() instanceof AlarmConfiguration) {
                    value = TagGsonReference.tagGson.toJson(pv.getValue(), AlarmConfiguration.class);
                }
                else {
                    // Other tag Gson types are serialized by their runtime class.
                    value = TagGsonReference.tagGson.toJson(pv.getValue());
                }
            } else {
                value = pv.getValue();
            }
            // value is either the original object or, in JSON mode, a String, and both go through
            // the same AnyObjectSerializer.
            PropertyValuePB.Builder pvPbBuilder = PropertyValuePB.newBuilder()
                .setValue(valueSerializer.toProtobufMessage(value));

            // UDT parameters go into the udtParameter field and others into property; on read,
            // hasUdtParameter tells the two apart.
            if (pv.getProperty() instanceof Parameter) {
                pvPbBuilder.setUdtParameter(propPb);
            }
            else {
                pvPbBuilder.setProperty(propPb);
            }

            propValPbs.add(pvPbBuilder.build());
        }

        // Now handle bound property values

        Collection<Property<?>> boundProps = propertySet.getBoundProperties();
        // Filled with one entry per bound property, each pairing the property's name and type with
        // its binding.
        List<BoundPropertyValuePB> boundValuePBs = new ArrayList<>();
        for (Property<?> boundProp : boundProps) {
            BasicPropertyPB propPb = BasicPropertyPB.newBuilder()
                .setName(boundProp.getName())
                .setType(boundProp.getType().getName())
                .build();

            BoundValue bv = propertySet.getBoundValue(boundProp);
            // A property reported as bound but without a binding aborts the whole serialization
            // instead of writing an empty binding.
            if (bv == null) {
                throw new ProtobufSerializationException("Bound value for property '%s' is null".formatted(boundProp.getName()));
            }

            BoundValuePB bvPb = boundValueSerializer.toProtobufMessage(bv);
            BoundPropertyValuePB boundValPb = BoundPropertyValuePB.newBuilder()
                .setProperty(propPb)
                .setBoundValue(bvPb)
                .build();

            boundValuePBs.add(boundValPb);
        }

        // Both lists are added even when empty, so the message always has both repeated fields,
        // possibly with zero entries.
        return BasicBoundPropertySetPB.newBuilder()
            .addAllBasicPropValues(propValPbs)
            .addAllBoundPropValues(boundValuePBs)
            .build();
    }

    @Override
    @SuppressWarnings(value = {"unchecked", "rawtypes"})
    public BasicBoundPropertySet fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The message must be a BasicBoundPropertySetPB; any other type throws ClassCastException.
        BasicBoundPropertySetPB pb = (BasicBoundPropertySetPB) theMessage;

        BasicBoundPropertySet boundProps = new BasicBoundPropertySet();

        List<PropertyValuePB> basicProps = pb.getBasicPropValuesList();
        for (PropertyValuePB pvPb : basicProps) {
            // Raw type, because the property's class is known only at run time from the message.
            Property prop;
            boolean useTagGson = false;
            // A UDT parameter is rebuilt from its name only: its stored type is not read, and
            // useTagGson stays false, so its value is always decoded directly.
            if (pvPb.hasUdtParameter()) {
                prop = new Parameter(pvPb.getUdtParameter().getName());

            }
            else {
                // The tag Gson table is checked first: a type name found there, such as
                // AlarmConfiguration's, switches to JSON mode; any other name is resolved through
                // the registry.
                Class clazz = TagGsonReference.tagGsonClasses.get(pvPb.getProperty().getType());
                if (clazz == null) {
                    try {
                        clazz = MetroProtobufRegistry.get().getJavaClassFor(pvPb.getProperty().getType());
                    }
                    catch (SerializableNotFoundException e) {
                        // An unknown type aborts the whole set, naming both the type and the
                        // property.
                        throw new ProtobufDeserializationException(
                            "Could not locate Java class '%s' for property '%s'".formatted(pvPb.getProperty().getType(),
                                pvPb.getProperty().getName()));
                    }
                }
                else {
                    useTagGson = true;
                }

                // The guard avoids rendering the value as JSON unless debug logging is on.
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Deserializing property '%s' of type '%s' with PB value '%s'",
                        pvPb.getProperty().getName(), pvPb.getProperty().getType(),
                        protobufMsgToJson(pvPb.getValue())));
                }
                // The property is typed with the resolved class, which the JSON branch below uses
                // as the target type for parsing.
                prop = new BasicProperty<>(pvPb.getProperty().getName(), clazz);
            }

            Object value;
            if (useTagGson) {
                // In JSON mode the decoded payload must be the String written on the serializing
                // side; any other object makes this cast throw ClassCastException.
                String json = (String) valueSerializer.fromProtobufMessage(pvPb.getValue());
                try {
                    // Parses into the property's class; for example, both PermissionsConfig
                    // runtime names map to PermissionsConfig, so either is parsed as
                    // PermissionsConfig.
                    value = TagGsonReference.tagGson.fromJson(json, ((BasicProperty<?>) prop).getClazz());
                }
                catch (JsonSyntaxException e) {
                    // Malformed JSON is reported with the property name, its class and the PB
                    // value rendered as JSON, and the Gson error is kept as the cause.
                    throw new ProtobufDeserializationException(
                        String.format("Could not JSON deserialize property with name '%s', " + "class '%s' " + "and PB value '%s'",
                            ((BasicProperty<?>) prop).getName(), ((BasicProperty<?>) prop).getClazz().getName(),
                            protobufMsgToJson(pvPb.getValue())), e);
                }
            }
            else {
                value = valueSerializer.fromProtobufMessage(pvPb.getValue());
            }

            // Stores the rebuilt value; the bound entries added below go through setBoundValue
            // instead.
            boundProps.set(new PropertyValue(prop, value));
        }

        // Now we handle bound properties
        List<BoundPropertyValuePB> boundValuePBs = pb.getBoundPropValuesList();
        // Bound property types are resolved only through MetroProtobufRegistry; the tagGsonClasses
        // table is not consulted here.
        for (BoundPropertyValuePB boundValPb : boundValuePBs) {
            Class propClazz;
            try {
                propClazz = MetroProtobufRegistry.get().getJavaClassFor(boundValPb.getProperty().getType());
            }
            catch (SerializableNotFoundException e) {
                throw new ProtobufDeserializationException(
                    "Could not locate Java class '%s' for property '%s'".formatted(
                        boundValPb.getProperty().getType(), boundValPb.getProperty().getName()));
            }

            // A plain BasicProperty is rebuilt from the name and class; for bound entries no
            // Parameter form is produced.
            BasicProperty<?> prop = new BasicProperty<>(boundValPb.getProperty().getName(), propClazz);
            BoundValue bv = boundValueSerializer.fromProtobufMessage(boundValPb.getBoundValue());
            // The binding is attached to the property and no plain value is set for it.
            boundProps.setBoundValue(prop, bv);
        }

        return boundProps;
    }
}
