/*
 * Converts a BoundPropertySetDiff to a BoundPropertySetDiffProtoPB by splitting its properties
 * into two BasicBoundPropertySets, one for those the diff marks modified ("modified") and one for
 * the rest ("local"). Both sets are encoded by BasicBoundPropertySetSerializer, and the removed
 * property names go alongside as a list of strings. Reading reverses this: the local set and then
 * the modified set are decoded and copied into a new diff, and each removed name is removed last.
 * In both directions applyBoundPropertySetDiff copies bound properties as bindings and all others
 * as plain values.
 */
package com.garvozo.metro.api.tags;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySetDiff;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicBoundPropertySetProto.BasicBoundPropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoundPropertySetDiffSerializer implements
    ProtobufSerializable<BoundPropertySetDiff, BoundPropertySetDiffProtoPB> {
    private final Logger logger = LoggerFactory.getLogger("gateway.serializers." + getClass().getSimpleName());
    /**
     * Encodes and decodes both the local and the modified halves of the diff.
     */
    private final BasicBoundPropertySetSerializer basicBoundPropertySetSerializer;

    public BoundPropertySetDiffSerializer() {
        basicBoundPropertySetSerializer = new BasicBoundPropertySetSerializer();
    }

    @Override
    public BoundPropertySetDiffProtoPB getProtoMsgInstance() {
        return BoundPropertySetDiffProtoPB.getDefaultInstance();
    }

    @Override
    public BoundPropertySetDiffProtoPB toProtobufMessage(BoundPropertySetDiff propertySetDiff) throws
        ProtobufSerializationException {
        // Staging sets filled from the diff, then serialized as the local and modified fields of
        // the message.
        BasicBoundPropertySet local = new BasicBoundPropertySet();
        BasicBoundPropertySet modified = new BasicBoundPropertySet();

        Collection<Property<?>> properties = propertySetDiff.getProperties();
        List<String> removedProperties = new ArrayList<>();

        for (Property<?> property : properties) {
            // Each property lands in exactly one of the two sets, depending on whether the diff
            // reports it as modified.
            if (propertySetDiff.isModified(property)) {
                applyBoundPropertySetDiff(propertySetDiff, property, modified);
            }
            else {
                applyBoundPropertySetDiff(propertySetDiff, property, local);
            }
        }

        // Only the names of removed properties are sent; on read they are rebuilt with
        // BasicProperty.of, so their type is not carried.
        propertySetDiff.getRemoved().forEach(pv -> {
            removedProperties.add(pv.getName());
        });

        // Both sets are always written, even when empty, so the hasLocal and hasModified checks on
        // read succeed for messages built here.
        return BoundPropertySetDiffProtoPB.newBuilder()
            .setLocal(basicBoundPropertySetSerializer.toProtobufMessage(local))
            .setModified(basicBoundPropertySetSerializer.toProtobufMessage(modified))
            .addAllRemoved(removedProperties)
            .build();
    }

    /**
     * Copies one property from source to target as a binding when the source has one, and
     * otherwise as a plain value; the raw cast lets the wildcard property be paired with an
     * untyped value.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void applyBoundPropertySetDiff(BoundPropertySet sourcePropertySet, Property<?> property,
                                                  BoundPropertySet targetPropertySet) {
        if (sourcePropertySet.isBound(property)) {
            targetPropertySet.setBoundValue(property, sourcePropertySet.getBoundValue(property));
        }
        else {
            targetPropertySet.set(new PropertyValue((Property) property, sourcePropertySet.get(property)));
        }
    }

    @Override
    public BoundPropertySetDiff fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The message must be a BoundPropertySetDiffProtoPB; any other type throws
        // ClassCastException.
        BoundPropertySetDiffProtoPB pb = (BoundPropertySetDiffProtoPB) theMessage;

        BoundPropertySetDiff result = new BoundPropertySetDiff();

        // A missing local set is skipped rather than decoded from an empty message.
        if (pb.hasLocal()) {
            BasicBoundPropertySetPB local = pb.getLocal();
            processBoundProperties(basicBoundPropertySetSerializer.fromProtobufMessage(local), result);
        }

        if (pb.hasModified()) {
            BasicBoundPropertySetPB modified = pb.getModified();
            // The modified set is applied after the local set, so if a name appears in both, its
            // modified entry is the one copied last.
            processBoundProperties(basicBoundPropertySetSerializer.fromProtobufMessage(modified), result);
        }

        // Removals are applied after both sets, so a removed name is processed after any value
        // copied for it above.
        for (String removedPropertyName : pb.getRemovedList()) {
            result.remove(BasicProperty.of(removedPropertyName));
        }

        return result;
    }

    /**
     * Copies every property of a decoded set into the result, keeping each one as a binding or a
     * plain value through applyBoundPropertySetDiff.
     */
    private static void processBoundProperties(BasicBoundPropertySet local, BoundPropertySetDiff result) {
        for (Property<?> property : local.getProperties()) {
            applyBoundPropertySetDiff(local, property, result);
        }
    }
}
