/*
 * Converts any Java Map to and from a MapPB message. Each entry holds a key and a value encoded by
 * AnyObjectSerializer, and an integer map type records the map's concrete class. Writing picks the
 * type from that class and adds entries in the map's iteration order. Reading decodes entries into
 * parallel key and value lists, then rebuilds the named class, or an immutable map when the type
 * is 0.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPB;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;
import com.garvozo.metro.protocolbuffers.MapProto;
import com.garvozo.metro.protocolbuffers.MapProto.MapEntryPB;
import com.garvozo.metro.protocolbuffers.MapProto.MapPB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class MapSerializer implements ProtobufSerializable<Map<?, ?>, MapProto.MapPB> {

  /**
   * The logger name is built at runtime, giving "serializers.MapSerializer" for this class.
   */
  private final Logger logger = MetroLoggers.getLogger("serializers." + getClass().getSimpleName());

  /**
   * One AnyObjectSerializer handles every key and value in both directions, so any value type it
   * supports can be nested inside a map.
   */
  private final AnyObjectSerializer objectSerializer = new AnyObjectSerializer();

  @Override
  public MapPB getProtoMsgInstance() {
    return MapProto.MapPB.getDefaultInstance();
  }

  @Override
  public MapPB toProtobufMessage(Map<?, ?> theMap) throws ProtobufSerializationException {
    // A null map is written as an empty type-0 message, so reading it back yields Map.of() rather
    // than null.
    if (theMap == null) {
      theMap = Map.of();
    }
    MapPB.Builder builder = MapPB.newBuilder();
    // LinkedHashMap extends HashMap, so it must be tested before HashMap or it would be tagged 1
    // and lose its ordering on the way back. Any other HashMap subclass gets 1, and every class
    // not listed here, including other sorted maps, falls to 0.
    if (theMap instanceof LinkedHashMap<?, ?>) {
      builder.setMapTypeValue(3);
    } else if (theMap instanceof ConcurrentHashMap<?, ?>) {
      builder.setMapTypeValue(2);
    } else if (theMap instanceof TreeMap<?, ?>) {
      builder.setMapTypeValue(4);
    } else if (theMap instanceof HashMap<?, ?>) {
      builder.setMapTypeValue(1);
    } else {
      logger.debug("Serializing Map as generic immutable map");
      builder.setMapTypeValue(0);
    }
    if (theMap.isEmpty()) {
      logger.debug("Serializing empty Map");
    } else {
      // Entries are appended in the map's iteration order, which keeps LinkedHashMap insertion
      // order intact on the wire.
      List<MapEntryPB> entryPbs = new ArrayList<>(theMap.entrySet().size());
      for (Entry<?, ?> entry : theMap.entrySet()) {
        Object key = entry.getKey();
        AnyObjectPB keyPb = objectSerializer.toProtobufMessage(key);
        Object value = entry.getValue();
        AnyObjectPB valuePb = objectSerializer.toProtobufMessage(value);
        entryPbs.add(
            MapEntryPB.newBuilder()
            .setKey(keyPb)
            .setValue(valuePb)
            .build());
      }
      builder.addAllEntries(entryPbs);
    }
    return builder.build();
  }

  @Override
  public Map<?, ?> fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
    // The cast throws ClassCastException if a different message type is passed.
    MapPB pb = (MapPB) theMessage;
    List<MapEntryPB> entryPbs = pb.getEntriesList();
    List<Object> keys;
    List<Object> values;
    if (entryPbs.isEmpty()) {
      keys = List.of();
      values = List.of();
    } else {
      // The guard skips the cost of converting the whole message to JSON when debug logging is
      // off.
      if (logger.isDebugEnabled()) {
        logger.debug(String.format(
            "Will use Protobuf to deserialize map items. Message='%s'",
            ProtobufUtil.protobufMsgToJson(pb)));
      }
      // Keys and values are kept in two lists of equal length, and index i of each comes from the
      // same entry.
      keys = new ArrayList<>(entryPbs.size());
      values = new ArrayList<>(entryPbs.size());
      for (MapEntryPB entry : entryPbs) {
        AnyObjectPB keyPb = entry.getKey();
        Object key = objectSerializer.fromProtobufMessage(keyPb);
        keys.add(key);
        AnyObjectPB valuePb = entry.getValue();
        Object value = objectSerializer.fromProtobufMessage(valuePb);
        values.add(value);
      }
    }
    Map<Object, Object> ret = null;

    // A generic immutable map, or an unset map type, has the default value of 0.
    if (pb.getMapTypeValue() == 0) {
      // For example, Map.of("a", 1) is written as type 0 with one entry and comes back through
      // Map.ofEntries as an immutable map. An empty type-0 message comes back as Map.of().
      if (keys.isEmpty()) {
        ret = Map.of();
      } else if (keys.contains(null) || values.contains(null)) {
        // Map.ofEntries rejects null keys and values, so such maps are kept in an unmodifiable view.
        Map<Object, Object> copy = new LinkedHashMap<>();
        // The LinkedHashMap keeps the wire order. If a key repeats, the later value replaces the
        // earlier one.
        for (int i = 0; i < keys.size(); i++) {
          copy.put(keys.get(i), values.get(i));
        }
        ret = Collections.unmodifiableMap(copy);
      } else {
        // Map.ofEntries throws IllegalArgumentException if the message holds the same key twice,
        // and its iteration order is unspecified.
        List<Entry<Object, Object>> entries = new ArrayList<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
          Object key = keys.get(i);
          Object value = values.get(i);
          entries.add(Map.entry(key, value));
        }
        //noinspection unchecked
        ret = Map.ofEntries(entries.toArray(new Map.Entry[0]));
      }
    } else {
      if (pb.getMapTypeValue() == 3) {
        ret = new LinkedHashMap<>();
      } else if (pb.getMapTypeValue() == 2) {
        ret = new ConcurrentHashMap<>();
      } else if (pb.getMapTypeValue() == 4) {
        ret = new TreeMap<>();
      } else if (pb.getMapTypeValue() == 1) {
        ret = new HashMap<>();
      } else {
        // Any map type outside 0 to 4 fails here rather than picking a default class.
        throw new ProtobufDeserializationException(
            "Unsupported Map type. Message='%s'".formatted(ProtobufUtil.protobufMsgToJson(pb)));
      }
      // The map classes' own rules apply on put. ConcurrentHashMap throws NullPointerException for
      // a null key or value, and TreeMap needs mutually comparable keys.
      for (int i = 0; i < keys.size(); i++) {
        Object key = keys.get(i);
        Object value = values.get(i);
        ret.put(key, value);
      }
    }
    return ret;
  }
}
