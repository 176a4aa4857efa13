/*
 * Defines four immutable protocol buffer message types, each with a builder, that carry a JSON
 * value tree over the wire. An element holds at most one of an object, an array, a primitive or a
 * null flag. A primitive holds at most one of a string, a boolean, a ZigZag-encoded long or a
 * double, and objects and arrays each carry a single string field. Callers build messages by
 * changing a Builder and calling build or buildPartial; each type's PARSER decodes bytes by
 * feeding a fresh builder through its stream-reading mergeFrom. Serialized size and hash code are
 * computed once and cached on the immutable message, while descriptors and reflective accessor
 * tables live in outer static fields filled by the static initializer at the end.
 */
package com.garvozo.metro.protocolbuffers;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holder class that is never instantiated; it exposes the file-level descriptor and nests the four
 * message types together with their read-only interfaces and builders.
 */
public final class JsonProto {
	private JsonProto() {}
	/**
	 * No extensions are declared for these messages, so registering into a lite registry does
	 * nothing; the method exists so callers can register uniformly.
	 */
	public static void registerAllExtensions(
			ExtensionRegistryLite registry) {
	}

	public static void registerAllExtensions(
			ExtensionRegistry registry) {
		// The cast selects the lite overload above, so this call does not recurse into itself.
		registerAllExtensions(
				(ExtensionRegistryLite) registry);
	}
	/**
	 * Read-only view shared by JsonObjectPB and its Builder, so code can read asString from either
	 * a finished message or a builder in progress.
	 */
	public interface JsonObjectPBOrBuilder extends
					// @@protoc_insertion_point(interface_extends:metro.protobuf.JsonObjectPB)
					MessageOrBuilder {
		/**
		 * <code>string asString = 1;</code>
		 * @return The asString.
		 */
		String getAsString();
		/**
		 * <code>string asString = 1;</code>
		 * @return The bytes for asString.
		 */
		ByteString
		getAsStringBytes();
	}
	/**
	 * Protobuf type {@code metro.protobuf.JsonObjectPB}
	 */
	public static final class JsonObjectPB extends
			GeneratedMessageV3 implements
			// @@protoc_insertion_point(message_implements:metro.protobuf.JsonObjectPB)
			JsonObjectPBOrBuilder {
		private static final long serialVersionUID = 0L;
		// Use JsonObjectPB.newBuilder() to construct.
		private JsonObjectPB(GeneratedMessageV3.Builder<?>
										builder) {
			// The superclass takes over the builder's unknown fields; asString_ keeps its empty
			// initializer here and is overwritten afterwards by Builder.buildPartial0, and only
			// when the builder's presence bit is set.
			super(builder);
		}
		private JsonObjectPB() {
			// Used for DEFAULT_INSTANCE and newInstance; starting from the proto3 default of an
			// empty string means getAsString on an empty message returns "" and never null.
			asString_ = "";
		}

		@Override
		@SuppressWarnings({"unused"})
		protected Object newInstance(
				UnusedPrivateParameter unused) {
			// Runtime hook for creating instances reflectively; it returns a fresh empty message,
			// not the shared default instance.
			return new JsonObjectPB();
		}

		public static final Descriptors.Descriptor
		getDescriptor() {
			// The descriptor is read from an outer static field, so touching this nested class
			// first runs JsonProto's static initializer, which fills that field.
			return JsonProto.internal_static_metro_protobuf_JsonObjectPB_descriptor;
		}

		@Override
		protected FieldAccessorTable
		internalGetFieldAccessorTable() {
			// ensureFieldAccessorsInitialized binds the accessor names listed in the outer
			// initializer to this class's and Builder's methods on first use; reflective get and
			// set go through this table.
			return JsonProto.internal_static_metro_protobuf_JsonObjectPB_fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							JsonObjectPB.class, Builder.class);
		}

		/**
		 * Field number 1 is both the wire tag's field part and a term in hashCode, so changing it
		 * changes serialized bytes and every hash.
		 */
		public static final int ASSTRING_FIELD_NUMBER = 1;
		/**
		 * Holds either a String or a ByteString of UTF-8 bytes for the same text; the two getters
		 * below convert lazily and cache the converted form here. volatile makes the swapped
		 * reference visible to other threads, and since both forms carry the same text, a race
		 * only repeats a conversion.
		 */
		private volatile Object asString_ = "";
		/**
		 * <code>string asString = 1;</code>
		 * @return The asString.
		 */
		@Override
		public String getAsString() {
			// Reads the field once into a local so the type test and the cast apply to the same
			// object even if another thread replaces the cached form in between.
			Object ref = asString_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				ByteString bs =
						(ByteString) ref;
				// Decodes once and stores the String, so every later call takes the first branch;
				// for example, a message parsed from the bytes of "ab" returns and caches the
				// String "ab" on the first read.
				String s = bs.toStringUtf8();
				asString_ = s;
				return s;
			}
		}
		/**
		 * <code>string asString = 1;</code>
		 * @return The bytes for asString.
		 */
		@Override
		public ByteString
		getAsStringBytes() {
			Object ref = asString_;
			if (ref instanceof String) {
				// Encodes the String to UTF-8 once and caches the bytes. Calling getAsString and
				// getAsStringBytes alternately flips the cached form back and forth, each call
				// converting again.
				ByteString b = ByteString.copyFromUtf8(
						(String) ref);
				asString_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}

		/**
		 * Cached result of isInitialized: -1 not yet computed, 1 true, 0 false. This message has
		 * no required fields, so the computed value is always 1.
		 */
		private byte memoizedIsInitialized = -1;
		@Override
		public final boolean isInitialized() {
			byte isInitialized = memoizedIsInitialized;
			if (isInitialized == 1) return true;
			if (isInitialized == 0) return false;

			// Nothing needs checking, so the answer is recorded as true without looking at any
			// field.
			memoizedIsInitialized = 1;
			return true;
		}

		@Override
		public void writeTo(CodedOutputStream output)
				throws IOException {
			// proto3 implicit presence: an empty string equals the default and is left off the
			// wire, so an empty and a never-set asString produce identical bytes.
			if (!GeneratedMessageV3.isStringEmpty(asString_)) {
				GeneratedMessageV3.writeString(output, 1, asString_);
			}
			// Unknown fields kept from parsing are written after the known field, so data this
			// schema does not recognize survives a parse and reserialize.
			getUnknownFields().writeTo(output);
		}

		@Override
		public int getSerializedSize() {
			// memoizedSize starts at -1 in the superclass; any other value is a size cached by an
			// earlier call, which stays valid because the message never changes.
			int size = memoizedSize;
			if (size != -1) return size;

			size = 0;
			if (!GeneratedMessageV3.isStringEmpty(asString_)) {
				// Tag byte, then a length varint, then the UTF-8 bytes; for "ab" that is 1 + 1 + 2
				// = 4 bytes, and for "" the branch is skipped and adds 0.
				size += GeneratedMessageV3.computeStringSize(1, asString_);
			}
			size += getUnknownFields().getSerializedSize();
			memoizedSize = size;
			return size;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof JsonObjectPB)) {
				// Any object that is not a JsonObjectPB is handed to the superclass comparison
				// instead of returning false here.
				return super.equals(obj);
			}
			JsonObjectPB other = (JsonObjectPB) obj;

			// Compares decoded Strings, so a message holding cached bytes and one holding a String
			// for the same text are equal.
			if (!getAsString()
					.equals(other.getAsString())) return false;
			// Unknown fields take part, so two messages with the same asString but different
			// unrecognized data are not equal.
			if (!getUnknownFields().equals(other.getUnknownFields())) return false;
			return true;
		}

		@Override
		public int hashCode() {
			// 0 means not yet computed; a hash that happens to come out as 0 is simply recomputed
			// on each call, still with the same result.
			if (memoizedHashCode != 0) {
				return memoizedHashCode;
			}
			// Starts from a fixed seed, folds in the descriptor's hash, then the field number and
			// value, then the unknown fields, each step with its own multiplier; the descriptor
			// term makes a JsonObjectPB and a JsonArrayPB with the same text hash differently in
			// most cases.
			int hash = 41;
			hash = (19 * hash) + getDescriptor().hashCode();
			hash = (37 * hash) + ASSTRING_FIELD_NUMBER;
			hash = (53 * hash) + getAsString().hashCode();
			hash = (29 * hash) + getUnknownFields().hashCode();
			memoizedHashCode = hash;
			return hash;
		}

		public static JsonObjectPB parseFrom(
				ByteBuffer data)
				throws InvalidProtocolBufferException {
			// The byte-array, ByteString and ByteBuffer overloads parse one complete in-memory
			// message through PARSER and throw InvalidProtocolBufferException on malformed input;
			// the overloads taking a registry behave the same, as no extensions exist here.
			return PARSER.parseFrom(data);
		}
		public static JsonObjectPB parseFrom(
				ByteBuffer data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static JsonObjectPB parseFrom(
				ByteString data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static JsonObjectPB parseFrom(
				ByteString data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static JsonObjectPB parseFrom(byte[] data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static JsonObjectPB parseFrom(
				byte[] data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static JsonObjectPB parseFrom(InputStream input)
				throws IOException {
			// Stream overloads go through parseWithIOException so a real I/O failure reaches the
			// caller as an IOException rather than as a protocol error; the rest of the stream is
			// read as a single message.
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input);
		}
		public static JsonObjectPB parseFrom(
				InputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input, extensionRegistry);
		}

		public static JsonObjectPB parseDelimitedFrom(InputStream input)
				throws IOException {
			// The delimited form first reads a varint length, then exactly that many bytes, so
			// several messages can sit back to back on one stream; parseFrom(InputStream) would
			// instead consume everything up to the end of the stream.
			return GeneratedMessageV3
					.parseDelimitedWithIOException(PARSER, input);
		}

		public static JsonObjectPB parseDelimitedFrom(
				InputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
		}
		public static JsonObjectPB parseFrom(
				CodedInputStream input)
				throws IOException {
			// Parses from the caller's CodedInputStream until a zero tag, leaving the stream
			// positioned just after the message.
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input);
		}
		public static JsonObjectPB parseFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input, extensionRegistry);
		}

		@Override
		public Builder newBuilderForType() { return newBuilder(); }
		public static Builder newBuilder() {
			// Every new builder starts from the default instance; toBuilder turns that into a
			// blank Builder without any merge work.
			return DEFAULT_INSTANCE.toBuilder();
		}
		public static Builder newBuilder(JsonObjectPB prototype) {
			// Copies the prototype's non-empty field and unknown fields into a fresh builder; the
			// prototype itself is not changed.
			return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
		}
		@Override
		public Builder toBuilder() {
			// Merging from the default instance would copy nothing, so it is skipped; any other
			// message is copied through mergeFrom, which takes asString only when it is non-empty.
			return this == DEFAULT_INSTANCE
					? new Builder() : new Builder().mergeFrom(this);
		}

		@Override
		protected Builder newBuilderForType(
				BuilderParent parent) {
			// Used when this message sits inside another message's builder; passing the parent
			// lets edits here notify that builder of changes.
			Builder builder = new Builder(parent);
			return builder;
		}
		/**
		 * Protobuf type {@code metro.protobuf.JsonObjectPB}
		 */
		public static final class Builder extends
				GeneratedMessageV3.Builder<Builder> implements
				// @@protoc_insertion_point(builder_implements:metro.protobuf.JsonObjectPB)
				JsonObjectPBOrBuilder {
			public static final Descriptors.Descriptor
			getDescriptor() {
				return JsonProto.internal_static_metro_protobuf_JsonObjectPB_descriptor;
			}

			@Override
			protected FieldAccessorTable
			internalGetFieldAccessorTable() {
				return JsonProto.internal_static_metro_protobuf_JsonObjectPB_fieldAccessorTable
						.ensureFieldAccessorsInitialized(
								JsonObjectPB.class, Builder.class);
			}

			// Construct using JsonObjectPB.newBuilder()
			private Builder() {}

			private Builder(
					BuilderParent parent) {
				super(parent);
			}
			@Override
			public Builder clear() {
				// The superclass resets unknown fields; then the presence bit and the value are
				// reset, so a cleared builder builds a message equal to the default instance.
				super.clear();
				bitField0_ = 0;
				asString_ = "";
				return this;
			}

			@Override
			public Descriptors.Descriptor
			getDescriptorForType() {
				return JsonProto.internal_static_metro_protobuf_JsonObjectPB_descriptor;
			}

			@Override
			public JsonObjectPB getDefaultInstanceForType() {
				return JsonObjectPB.getDefaultInstance();
			}

			@Override
			public JsonObjectPB build() {
				JsonObjectPB result = buildPartial();
				// With no required fields, isInitialized always returns true here, so build
				// returns the same message as buildPartial and never throws.
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			@Override
			public JsonObjectPB buildPartial() {
				JsonObjectPB result = new JsonObjectPB(this);
				// Bit 0x1 of bitField0_ records that asString was assigned in this builder; when
				// no bit is set the new message keeps its empty default and buildPartial0 is
				// skipped.
				if (bitField0_ != 0) { buildPartial0(result); }
				onBuilt();
				return result;
			}

			private void buildPartial0(JsonObjectPB result) {
				int from_bitField0_ = bitField0_;
				if (((from_bitField0_ & 0x00000001) != 0)) {
					// The String or ByteString reference is shared with the new message rather
					// than copied; both types are immutable, so later builder changes cannot reach
					// the message.
					result.asString_ = asString_;
				}
			}

			@Override
			public Builder clone() {
				return super.clone();
			}
			@Override
			public Builder setField(
					Descriptors.FieldDescriptor field,
					Object value) {
				// The reflective setters and clearers here forward unchanged to the superclass,
				// which routes them through the field accessor table and returns this builder for
				// chaining.
				return super.setField(field, value);
			}
			@Override
			public Builder clearField(
					Descriptors.FieldDescriptor field) {
				return super.clearField(field);
			}
			@Override
			public Builder clearOneof(
					Descriptors.OneofDescriptor oneof) {
				return super.clearOneof(oneof);
			}
			@Override
			public Builder setRepeatedField(
					Descriptors.FieldDescriptor field,
					int index, Object value) {
				return super.setRepeatedField(field, index, value);
			}
			@Override
			public Builder addRepeatedField(
					Descriptors.FieldDescriptor field,
					Object value) {
				return super.addRepeatedField(field, value);
			}
			@Override
			public Builder mergeFrom(Message other) {
				// Same-type messages take the typed merge below; any other Message is merged
				// reflectively by the superclass.
				if (other instanceof JsonObjectPB) {
					return mergeFrom((JsonObjectPB)other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			public Builder mergeFrom(JsonObjectPB other) {
				// Merging the shared default instance is recognized by identity and changes
				// nothing, not even the change notification.
				if (other == JsonObjectPB.getDefaultInstance()) return this;
				// Only a non-empty string overwrites, because an empty string means unset in
				// proto3: a builder holding "a" merged with "" stays "a", merged with "b" becomes
				// "b".
				if (!other.getAsString().isEmpty()) {
					// Copies the raw field, so a cached ByteString stays as bytes and no UTF-8
					// decode happens during the merge.
					asString_ = other.asString_;
					bitField0_ |= 0x00000001;
					onChanged();
				}
				// Unknown fields are merged rather than replaced, so unrecognized data from both
				// sides is kept.
				this.mergeUnknownFields(other.getUnknownFields());
				onChanged();
				return this;
			}

			@Override
			public final boolean isInitialized() {
				// No required fields, so any builder state counts as complete.
				return true;
			}

			@Override
			public Builder mergeFrom(
					CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
					throws IOException {
				// A null registry is rejected before reading, even though no extension is ever
				// looked up for this type.
				if (extensionRegistry == null) {
					throw new NullPointerException();
				}
				try {
					boolean done = false;
					// Reads tags until readTag returns 0, which marks the end of input or of the
					// current length limit; each tag is the field number shifted left by 3, ORed
					// with the wire type.
					while (!done) {
						int tag = input.readTag();
						switch (tag) {
							case 0:
								done = true;
								break;
							// 10 = field 1 << 3 | wire type 2 (length-delimited). If field 1
							// appears twice, the later value overwrites the earlier one.
							case 10: {
								// Throws InvalidProtocolBufferException if the bytes are not valid
								// UTF-8 instead of storing them.
								asString_ = input.readStringRequireUtf8();
								bitField0_ |= 0x00000001;
								break;
							} // case 10
							default: {
								// Any other tag is kept in the unknown-field set;
								// parseUnknownField returns false only for an end-group tag, which
								// ends this message.
								if (!super.parseUnknownField(input, extensionRegistry, tag)) {
									done = true; // was an endgroup tag
								}
								break;
							} // default:
						} // switch (tag)
					} // while (!done)
				} catch (InvalidProtocolBufferException e) {
					// unwrapIOException rethrows the underlying IOException when the protocol
					// exception only wrapped one, so callers see the real I/O failure.
					throw e.unwrapIOException();
				} finally {
					// Runs on success and on failure, so a partly read builder still notifies its
					// parent of the change.
					onChanged();
				} // finally
				return this;
			}
			/**
			 * Presence bits for builder fields, bit 0x1 being asString; the built message has no
			 * such bits and judges presence by non-emptiness instead.
			 */
			private int bitField0_;

			/**
			 * Same dual String or ByteString storage as the message field, but this one is not
			 * declared volatile.
			 */
			private Object asString_ = "";
			/**
			 * <code>string asString = 1;</code>
			 * @return The asString.
			 */
			public String getAsString() {
				Object ref = asString_;
				if (!(ref instanceof String)) {
					ByteString bs =
							(ByteString) ref;
					// Same lazy decode and cache as the message getter, with the branches swapped
					// so the String case is the fallthrough.
					String s = bs.toStringUtf8();
					asString_ = s;
					return s;
				} else {
					return (String) ref;
				}
			}
			/**
			 * <code>string asString = 1;</code>
			 * @return The bytes for asString.
			 */
			public ByteString
			getAsStringBytes() {
				Object ref = asString_;
				if (ref instanceof String) {
					// Encodes once and caches the bytes, like the message's getAsStringBytes.
					ByteString b = ByteString.copyFromUtf8(
							(String) ref);
					asString_ = b;
					return b;
				} else {
					return (ByteString) ref;
				}
			}
			/**
			 * <code>string asString = 1;</code>
			 * @param value The asString to set.
			 * @return This builder for chaining.
			 */
			public Builder setAsString(
					String value) {
				// Null is rejected; clearAsString resets the field. Setting "" still sets bit 0x1,
				// yet the built message serializes the same as if the field were unset.
				if (value == null) { throw new NullPointerException(); }
				asString_ = value;
				bitField0_ |= 0x00000001;
				onChanged();
				return this;
			}
			/**
			 * <code>string asString = 1;</code>
			 * @return This builder for chaining.
			 */
			public Builder clearAsString() {
				// Resets to the default instance's value, the empty string, and drops the presence
				// bit so buildPartial leaves the message's field at its default.
				asString_ = getDefaultInstance().getAsString();
				bitField0_ = (bitField0_ & ~0x00000001);
				onChanged();
				return this;
			}
			/**
			 * <code>string asString = 1;</code>
			 * @param value The bytes for asString to set.
			 * @return This builder for chaining.
			 */
			public Builder setAsStringBytes(
					ByteString value) {
				if (value == null) { throw new NullPointerException(); }
				// Throws IllegalArgumentException for bytes that are not valid UTF-8, before the
				// builder's state changes.
				checkByteStringIsUtf8(value);
				asString_ = value;
				bitField0_ |= 0x00000001;
				onChanged();
				return this;
			}
			@Override
			public final Builder setUnknownFields(
					final UnknownFieldSet unknownFields) {
				// Both unknown-field methods forward unchanged to the superclass and return this
				// builder for chaining.
				return super.setUnknownFields(unknownFields);
			}

			@Override
			public final Builder mergeUnknownFields(
					final UnknownFieldSet unknownFields) {
				return super.mergeUnknownFields(unknownFields);
			}


			// @@protoc_insertion_point(builder_scope:metro.protobuf.JsonObjectPB)
		}

		// @@protoc_insertion_point(class_scope:metro.protobuf.JsonObjectPB)
		private static final JsonObjectPB DEFAULT_INSTANCE;
		static {
			// Shared empty message; JsonElementPB's getters return it when the object member is
			// not active, and newBuilder starts from it.
			DEFAULT_INSTANCE = new JsonObjectPB();
		}

		public static JsonObjectPB getDefaultInstance() {
			return DEFAULT_INSTANCE;
		}

		private static final Parser<JsonObjectPB>
				PARSER = new AbstractParser<JsonObjectPB>() {
			@Override
			public JsonObjectPB parsePartialFrom(
					CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
					throws InvalidProtocolBufferException {
				// Each call starts from a fresh builder, so PARSER holds no per-parse state and
				// one instance serves every caller.
				Builder builder = newBuilder();
				try {
					builder.mergeFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					// Every failure path attaches whatever was read so far as the unfinished
					// message, so callers can inspect partial data through the exception.
					throw e.setUnfinishedMessage(builder.buildPartial());
				} catch (UninitializedMessageException e) {
					// An UninitializedMessageException is turned into the checked protocol
					// exception, so all failures reach callers as one type.
					throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
				} catch (IOException e) {
					// Any other IOException is wrapped as a protocol exception; the stream parse
					// helpers unwrap it again for their callers.
					throw new InvalidProtocolBufferException(e)
							.setUnfinishedMessage(builder.buildPartial());
				}
				// buildPartial skips the initialization check; the parseFrom methods of
				// AbstractParser apply that check to the returned message.
				return builder.buildPartial();
			}
		};

		public static Parser<JsonObjectPB> parser() {
			// The shared parser, also returned by getParserForType for code that works with
			// Message generically.
			return PARSER;
		}

		@Override
		public Parser<JsonObjectPB> getParserForType() {
			return PARSER;
		}

		@Override
		public JsonObjectPB getDefaultInstanceForType() {
			return DEFAULT_INSTANCE;
		}

	}

	/**
	 * Read-only view shared by JsonArrayPB and its Builder; it exposes the same single asString
	 * field as JsonObjectPBOrBuilder, as a separate type.
	 */
	public interface JsonArrayPBOrBuilder extends
					// @@protoc_insertion_point(interface_extends:metro.protobuf.JsonArrayPB)
					MessageOrBuilder {
		/**
		 * <code>string asString = 1;</code>
		 * @return The asString.
		 */
		String getAsString();
		/**
		 * <code>string asString = 1;</code>
		 * @return The bytes for asString.
		 */
		ByteString
		getAsStringBytes();
	}
	/**
	 * Protobuf type {@code metro.protobuf.JsonArrayPB}
	 */
	public static final class JsonArrayPB extends
			GeneratedMessageV3 implements
			// @@protoc_insertion_point(message_implements:metro.protobuf.JsonArrayPB)
			JsonArrayPBOrBuilder {
		private static final long serialVersionUID = 0L;
		// Use JsonArrayPB.newBuilder() to construct.
		private JsonArrayPB(GeneratedMessageV3.Builder<?>
										builder) {
			super(builder);
		}
		private JsonArrayPB() {
			// Starts from the empty-string default, so the default instance never exposes null
			// through getAsString.
			asString_ = "";
		}

		@Override
		@SuppressWarnings({"unused"})
		protected Object newInstance(
				UnusedPrivateParameter unused) {
			// Returns a new empty array message for the runtime's reflective creation.
			return new JsonArrayPB();
		}

		public static final Descriptors.Descriptor
		getDescriptor() {
			// Reading this triggers JsonProto's static initializer, which assigns the descriptor
			// at position 1 of the file's message types.
			return JsonProto.internal_static_metro_protobuf_JsonArrayPB_descriptor;
		}

		@Override
		protected FieldAccessorTable
		internalGetFieldAccessorTable() {
			// Lazily binds the "AsString" accessor name to this class and its Builder on first
			// reflective access.
			return JsonProto.internal_static_metro_protobuf_JsonArrayPB_fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							JsonArrayPB.class, Builder.class);
		}

		/**
		 * The wire field number of asString, also folded into hashCode.
		 */
		public static final int ASSTRING_FIELD_NUMBER = 1;
		/**
		 * Either a String or a UTF-8 ByteString; each getter replaces it with the form it needs
		 * and caches that form.
		 */
		private volatile Object asString_ = "";
		/**
		 * <code>string asString = 1;</code>
		 * @return The asString.
		 */
		@Override
		public String getAsString() {
			// One volatile read into a local, so the check and the cast agree even if the field is
			// swapped concurrently.
			Object ref = asString_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				ByteString bs =
						(ByteString) ref;
				String s = bs.toStringUtf8();
				// Stores the decoded String so later reads skip the decode.
				asString_ = s;
				return s;
			}
		}
		/**
		 * <code>string asString = 1;</code>
		 * @return The bytes for asString.
		 */
		@Override
		public ByteString
		getAsStringBytes() {
			Object ref = asString_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8(
						(String) ref);
				// Caches the encoded bytes, which is the form serialization uses most directly.
				asString_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}

		/**
		 * -1 unknown, 1 true, 0 false; without required fields the computed answer is always true.
		 */
		private byte memoizedIsInitialized = -1;
		@Override
		public final boolean isInitialized() {
			byte isInitialized = memoizedIsInitialized;
			if (isInitialized == 1) return true;
			if (isInitialized == 0) return false;

			memoizedIsInitialized = 1;
			return true;
		}

		@Override
		public void writeTo(CodedOutputStream output)
				throws IOException {
			// An empty asString is omitted from the output, so an array message with "" and no
			// unknown fields serializes to zero bytes.
			if (!GeneratedMessageV3.isStringEmpty(asString_)) {
				GeneratedMessageV3.writeString(output, 1, asString_);
			}
			// Unknown fields read earlier are written back out after the known field.
			getUnknownFields().writeTo(output);
		}

		@Override
		public int getSerializedSize() {
			// A cached size other than -1 is returned as is; the message is immutable, so it
			// cannot go stale.
			int size = memoizedSize;
			if (size != -1) return size;

			size = 0;
			if (!GeneratedMessageV3.isStringEmpty(asString_)) {
				// Size of tag, length prefix and UTF-8 bytes: "[]" takes 1 + 1 + 2 = 4 bytes.
				size += GeneratedMessageV3.computeStringSize(1, asString_);
			}
			size += getUnknownFields().getSerializedSize();
			memoizedSize = size;
			return size;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof JsonArrayPB)) {
				// Non-JsonArrayPB arguments are left to the superclass comparison.
				return super.equals(obj);
			}
			JsonArrayPB other = (JsonArrayPB) obj;

			// Compares decoded text, so the cached form (String or bytes) on either side does not
			// matter.
			if (!getAsString()
					.equals(other.getAsString())) return false;
			// Messages that differ only in unknown fields are unequal.
			if (!getUnknownFields().equals(other.getUnknownFields())) return false;
			return true;
		}

		@Override
		public int hashCode() {
			// Zero means not computed, so a genuine hash of 0 is recomputed each time.
			if (memoizedHashCode != 0) {
				return memoizedHashCode;
			}
			// Mixes the descriptor, field number, string hash and unknown fields with fixed
			// multipliers, the same recipe as JsonObjectPB but with this type's descriptor.
			int hash = 41;
			hash = (19 * hash) + getDescriptor().hashCode();
			hash = (37 * hash) + ASSTRING_FIELD_NUMBER;
			hash = (53 * hash) + getAsString().hashCode();
			hash = (29 * hash) + getUnknownFields().hashCode();
			memoizedHashCode = hash;
			return hash;
		}

		public static JsonArrayPB parseFrom(
				ByteBuffer data)
				throws InvalidProtocolBufferException {
			// In-memory overloads delegate to PARSER and report malformed data as
			// InvalidProtocolBufferException.
			return PARSER.parseFrom(data);
		}
		public static JsonArrayPB parseFrom(
				ByteBuffer data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static JsonArrayPB parseFrom(
				ByteString data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static JsonArrayPB parseFrom(
				ByteString data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static JsonArrayPB parseFrom(byte[] data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static JsonArrayPB parseFrom(
				byte[] data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static JsonArrayPB parseFrom(InputStream input)
				throws IOException {
			// Reads the stream to its end as one message; I/O failures come back as IOException.
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input);
		}
		public static JsonArrayPB parseFrom(
				InputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input, extensionRegistry);
		}

		public static JsonArrayPB parseDelimitedFrom(InputStream input)
				throws IOException {
			// Reads a varint length prefix and then exactly that many bytes, so several
			// length-prefixed messages can share one stream.
			return GeneratedMessageV3
					.parseDelimitedWithIOException(PARSER, input);
		}

		public static JsonArrayPB parseDelimitedFrom(
				InputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
		}
		public static JsonArrayPB parseFrom(
				CodedInputStream input)
				throws IOException {
			// Consumes from the caller's coded stream until a zero tag.
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input);
		}
		public static JsonArrayPB parseFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input, extensionRegistry);
		}

		@Override
		public Builder newBuilderForType() { return newBuilder(); }
		public static Builder newBuilder() {
			// Builders start from the default instance; see toBuilder for the blank shortcut.
			return DEFAULT_INSTANCE.toBuilder();
		}
		public static Builder newBuilder(JsonArrayPB prototype) {
			// The prototype's non-empty field and unknown fields are merged into a fresh builder.
			return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
		}
		@Override
		public Builder toBuilder() {
			// Only a non-default message needs copying; the default yields a blank builder
			// directly.
			return this == DEFAULT_INSTANCE
					? new Builder() : new Builder().mergeFrom(this);
		}

		@Override
		protected Builder newBuilderForType(
				BuilderParent parent) {
			// The parent builder is told about changes made through this child builder.
			Builder builder = new Builder(parent);
			return builder;
		}
		/**
		 * Protobuf type {@code metro.protobuf.JsonArrayPB}
		 */
		public static final class Builder extends
				GeneratedMessageV3.Builder<Builder> implements
				// @@protoc_insertion_point(builder_implements:metro.protobuf.JsonArrayPB)
				JsonArrayPBOrBuilder {
			public static final Descriptors.Descriptor
			getDescriptor() {
				return JsonProto.internal_static_metro_protobuf_JsonArrayPB_descriptor;
			}

			@Override
			protected FieldAccessorTable
			internalGetFieldAccessorTable() {
				return JsonProto.internal_static_metro_protobuf_JsonArrayPB_fieldAccessorTable
						.ensureFieldAccessorsInitialized(
								JsonArrayPB.class, Builder.class);
			}

			// Construct using JsonArrayPB.newBuilder()
			private Builder() {}

			private Builder(
					BuilderParent parent) {
				super(parent);
			}
			@Override
			public Builder clear() {
				// Clears unknown fields, the presence bit and the value, so building afterwards
				// yields a message equal to the default.
				super.clear();
				bitField0_ = 0;
				asString_ = "";
				return this;
			}

			@Override
			public Descriptors.Descriptor
			getDescriptorForType() {
				return JsonProto.internal_static_metro_protobuf_JsonArrayPB_descriptor;
			}

			@Override
			public JsonArrayPB getDefaultInstanceForType() {
				return JsonArrayPB.getDefaultInstance();
			}

			@Override
			public JsonArrayPB build() {
				JsonArrayPB result = buildPartial();
				// Never true for this type, since isInitialized always returns true.
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			@Override
			public JsonArrayPB buildPartial() {
				JsonArrayPB result = new JsonArrayPB(this);
				// Copies asString only if bit 0x1 was set by a setter, a merge or parsing.
				if (bitField0_ != 0) { buildPartial0(result); }
				onBuilt();
				return result;
			}

			private void buildPartial0(JsonArrayPB result) {
				int from_bitField0_ = bitField0_;
				if (((from_bitField0_ & 0x00000001) != 0)) {
					// Shares the immutable String or ByteString with the message.
					result.asString_ = asString_;
				}
			}

			@Override
			public Builder clone() {
				// The reflective and cloning overrides in this block forward to the superclass and
				// only narrow the return type to this Builder.
				return super.clone();
			}
			@Override
			public Builder setField(
					Descriptors.FieldDescriptor field,
					Object value) {
				return super.setField(field, value);
			}
			@Override
			public Builder clearField(
					Descriptors.FieldDescriptor field) {
				return super.clearField(field);
			}
			@Override
			public Builder clearOneof(
					Descriptors.OneofDescriptor oneof) {
				return super.clearOneof(oneof);
			}
			@Override
			public Builder setRepeatedField(
					Descriptors.FieldDescriptor field,
					int index, Object value) {
				return super.setRepeatedField(field, index, value);
			}
			@Override
			public Builder addRepeatedField(
					Descriptors.FieldDescriptor field,
					Object value) {
				return super.addRepeatedField(field, value);
			}
			@Override
			public Builder mergeFrom(Message other) {
				// A JsonArrayPB goes through the typed merge; other messages are merged
				// reflectively.
				if (other instanceof JsonArrayPB) {
					return mergeFrom((JsonArrayPB)other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			public Builder mergeFrom(JsonArrayPB other) {
				// Identity check: merging the default instance is a no-op.
				if (other == JsonArrayPB.getDefaultInstance()) return this;
				// Empty means unset, so "" never overwrites: a builder holding "x" merged with ""
				// keeps "x".
				if (!other.getAsString().isEmpty()) {
					asString_ = other.asString_;
					bitField0_ |= 0x00000001;
					onChanged();
				}
				// Unrecognized data from the other message is added to this builder's own.
				this.mergeUnknownFields(other.getUnknownFields());
				onChanged();
				return this;
			}

			@Override
			public final boolean isInitialized() {
				return true;
			}

			@Override
			public Builder mergeFrom(
					CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
					throws IOException {
				// Rejects a null registry before reading anything.
				if (extensionRegistry == null) {
					throw new NullPointerException();
				}
				try {
					boolean done = false;
					// Loops over tags until 0, which marks the end of input or of the enclosing
					// length limit.
					while (!done) {
						int tag = input.readTag();
						switch (tag) {
							case 0:
								done = true;
								break;
							// Field 1, wire type 2, gives tag 10; the last occurrence in the
							// stream wins.
							case 10: {
								// Rejects invalid UTF-8 with an exception rather than storing bad
								// bytes.
								asString_ = input.readStringRequireUtf8();
								bitField0_ |= 0x00000001;
								break;
							} // case 10
							default: {
								// Unrecognized fields are kept; only an end-group tag stops the
								// loop here.
								if (!super.parseUnknownField(input, extensionRegistry, tag)) {
									done = true; // was an endgroup tag
								}
								break;
							} // default:
						} // switch (tag)
					} // while (!done)
				} catch (InvalidProtocolBufferException e) {
					// Exposes a wrapped I/O failure as the original IOException.
					throw e.unwrapIOException();
				} finally {
					// Notifies any parent builder whether or not parsing succeeded.
					onChanged();
				} // finally
				return this;
			}
			/**
			 * Bit 0x1 marks asString as assigned in this builder.
			 */
			private int bitField0_;

			/**
			 * Holds a String or UTF-8 ByteString, converted on demand by the getters below.
			 */
			private Object asString_ = "";
			/**
			 * <code>string asString = 1;</code>
			 * @return The asString.
			 */
			public String getAsString() {
				Object ref = asString_;
				if (!(ref instanceof String)) {
					ByteString bs =
							(ByteString) ref;
					// Decodes cached bytes once and keeps the String.
					String s = bs.toStringUtf8();
					asString_ = s;
					return s;
				} else {
					return (String) ref;
				}
			}
			/**
			 * <code>string asString = 1;</code>
			 * @return The bytes for asString.
			 */
			public ByteString
			getAsStringBytes() {
				Object ref = asString_;
				if (ref instanceof String) {
					// Encodes once and keeps the bytes.
					ByteString b = ByteString.copyFromUtf8(
							(String) ref);
					asString_ = b;
					return b;
				} else {
					return (ByteString) ref;
				}
			}
			/**
			 * <code>string asString = 1;</code>
			 * @param value The asString to set.
			 * @return This builder for chaining.
			 */
			public Builder setAsString(
					String value) {
				// Null is rejected; any non-null string, "" included, sets the presence bit.
				if (value == null) { throw new NullPointerException(); }
				asString_ = value;
				bitField0_ |= 0x00000001;
				onChanged();
				return this;
			}
			/**
			 * <code>string asString = 1;</code>
			 * @return This builder for chaining.
			 */
			public Builder clearAsString() {
				// Restores "" from the default instance and clears bit 0x1.
				asString_ = getDefaultInstance().getAsString();
				bitField0_ = (bitField0_ & ~0x00000001);
				onChanged();
				return this;
			}
			/**
			 * <code>string asString = 1;</code>
			 * @param value The bytes for asString to set.
			 * @return This builder for chaining.
			 */
			public Builder setAsStringBytes(
					ByteString value) {
				if (value == null) { throw new NullPointerException(); }
				// Bytes that are not valid UTF-8 cause an IllegalArgumentException before any
				// assignment.
				checkByteStringIsUtf8(value);
				asString_ = value;
				bitField0_ |= 0x00000001;
				onChanged();
				return this;
			}
			@Override
			public final Builder setUnknownFields(
					final UnknownFieldSet unknownFields) {
				// Forwards unknown-field replacement and merging to the superclass unchanged.
				return super.setUnknownFields(unknownFields);
			}

			@Override
			public final Builder mergeUnknownFields(
					final UnknownFieldSet unknownFields) {
				return super.mergeUnknownFields(unknownFields);
			}


			// @@protoc_insertion_point(builder_scope:metro.protobuf.JsonArrayPB)
		}

		// @@protoc_insertion_point(class_scope:metro.protobuf.JsonArrayPB)
		private static final JsonArrayPB DEFAULT_INSTANCE;
		static {
			// Shared empty array message; JsonElementPB returns it when the array member is
			// inactive.
			DEFAULT_INSTANCE = new JsonArrayPB();
		}

		public static JsonArrayPB getDefaultInstance() {
			return DEFAULT_INSTANCE;
		}

		private static final Parser<JsonArrayPB>
				PARSER = new AbstractParser<JsonArrayPB>() {
			@Override
			public JsonArrayPB parsePartialFrom(
					CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
					throws InvalidProtocolBufferException {
				// A fresh builder per parse keeps this shared parser stateless.
				Builder builder = newBuilder();
				try {
					builder.mergeFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					// The partial message read before the failure travels with the exception.
					throw e.setUnfinishedMessage(builder.buildPartial());
				} catch (UninitializedMessageException e) {
					throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
				} catch (IOException e) {
					throw new InvalidProtocolBufferException(e)
							.setUnfinishedMessage(builder.buildPartial());
				}
				// The initialization check happens afterwards in AbstractParser's parseFrom, not
				// here.
				return builder.buildPartial();
			}
		};

		public static Parser<JsonArrayPB> parser() {
			return PARSER;
		}

		@Override
		public Parser<JsonArrayPB> getParserForType() {
			return PARSER;
		}

		@Override
		public JsonArrayPB getDefaultInstanceForType() {
			return DEFAULT_INSTANCE;
		}

	}

	/**
	 * Read-only view of the primitive's value oneof, shared by message and builder; each hasX
	 * reports whether that member is the active one.
	 */
	public interface JsonPrimitivePBOrBuilder extends
					// @@protoc_insertion_point(interface_extends:metro.protobuf.JsonPrimitivePB)
					MessageOrBuilder {
		/**
		 * <code>string string = 1;</code>
		 * @return Whether the string field is set.
		 */
		boolean hasString();
		/**
		 * <code>string string = 1;</code>
		 * @return The string.
		 */
		String getString();
		/**
		 * <code>string string = 1;</code>
		 * @return The bytes for string.
		 */
		ByteString
		getStringBytes();

		/**
		 * <code>bool boolean = 2;</code>
		 * @return Whether the boolean field is set.
		 */
		boolean hasBoolean();
		/**
		 * <code>bool boolean = 2;</code>
		 * @return The boolean.
		 */
		boolean getBoolean();

		/**
		 * <code>sint64 long = 3;</code>
		 * @return Whether the long field is set.
		 */
		boolean hasLong();
		/**
		 * <code>sint64 long = 3;</code>
		 * @return The long.
		 */
		long getLong();

		/**
		 * <code>double double = 4;</code>
		 * @return Whether the double field is set.
		 */
		boolean hasDouble();
		/**
		 * <code>double double = 4;</code>
		 * @return The double.
		 */
		double getDouble();

		/**
		 * Reports which member of the value oneof is active, or VALUE_NOT_SET when none is.
		 */
		JsonPrimitivePB.ValueCase getValueCase();
	}
	/**
	 * Protobuf type {@code metro.protobuf.JsonPrimitivePB}
	 */
	public static final class JsonPrimitivePB extends
			GeneratedMessageV3 implements
			// @@protoc_insertion_point(message_implements:metro.protobuf.JsonPrimitivePB)
			JsonPrimitivePBOrBuilder {
		private static final long serialVersionUID = 0L;
		// Use JsonPrimitivePB.newBuilder() to construct.
		private JsonPrimitivePB(GeneratedMessageV3.Builder<?>
												builder) {
			super(builder);
		}
		/**
		 * No initializers are needed: a discriminator of 0 and a null value_ already mean no
		 * member is set.
		 */
		private JsonPrimitivePB() {
		}

		@Override
		@SuppressWarnings({"unused"})
		protected Object newInstance(
				UnusedPrivateParameter unused) {
			// Fresh empty primitive for reflective creation.
			return new JsonPrimitivePB();
		}

		public static final Descriptors.Descriptor
		getDescriptor() {
			// Assigned by JsonProto's static initializer from position 2 of the file's message
			// types.
			return JsonProto.internal_static_metro_protobuf_JsonPrimitivePB_descriptor;
		}

		@Override
		protected FieldAccessorTable
		internalGetFieldAccessorTable() {
			// Binds "String", "Boolean", "Long", "Double" and the oneof name "Value" to this
			// class's methods on first use.
			return JsonProto.internal_static_metro_protobuf_JsonPrimitivePB_fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							JsonPrimitivePB.class, Builder.class);
		}

		/**
		 * Oneof discriminator: 0 none, 1 string, 2 boolean, 3 long, 4 double. value_ holds the
		 * matching object: a String or ByteString for 1, then a Boolean, Long or Double.
		 */
		private int valueCase_ = 0;
		private Object value_;
		/**
		 * Enum numbers equal the field numbers, so forNumber(valueCase_) maps the stored
		 * discriminator straight to a constant.
		 */
		public enum ValueCase
				implements Internal.EnumLite,
				AbstractMessageLite.InternalOneOfEnum {
			STRING(1),
			BOOLEAN(2),
			LONG(3),
			DOUBLE(4),
			VALUE_NOT_SET(0);
			private final int value;
			private ValueCase(int value) {
				this.value = value;
			}
			/**
			 * @param value The number of the enum to look for.
			 * @return The enum associated with the given number.
			 * @deprecated Use {@link #forNumber(int)} instead.
			 */
			@Deprecated
			public static ValueCase valueOf(int value) {
				// Deprecated alias that behaves exactly like forNumber.
				return forNumber(value);
			}

			public static ValueCase forNumber(int value) {
				switch (value) {
					case 1: return STRING;
					case 2: return BOOLEAN;
					case 3: return LONG;
					case 4: return DOUBLE;
					case 0: return VALUE_NOT_SET;
					// Numbers outside 0 to 4 yield null rather than an exception.
					default: return null;
				}
			}
			public int getNumber() {
				return this.value;
			}
		};

		public ValueCase
		getValueCase() {
			return ValueCase.forNumber(
					valueCase_);
		}

		public static final int STRING_FIELD_NUMBER = 1;
		/**
		 * <code>string string = 1;</code>
		 * @return Whether the string field is set.
		 */
		@Override
		public boolean hasString() {
			// Presence comes from the discriminator alone, so a set empty string reports true
			// here, unlike the asString field of JsonObjectPB.
			return valueCase_ == 1;
		}
		/**
		 * <code>string string = 1;</code>
		 * @return The string.
		 */
		@Override
		public String getString() {
			// When another member is active, ref stays "" and is returned without touching value_,
			// so reading string never disturbs the active member.
			Object ref = "";
			if (valueCase_ == 1) {
				ref = value_;
			}
			if (ref instanceof String) {
				return (String) ref;
			} else {
				ByteString bs =
						(ByteString) ref;
				String s = bs.toStringUtf8();
				// Caches the decoded String only while the string member is still active, so the
				// fallback "" is never written into value_.
				if (valueCase_ == 1) {
					value_ = s;
				}
				return s;
			}
		}
		/**
		 * <code>string string = 1;</code>
		 * @return The bytes for string.
		 */
		@Override
		public ByteString
		getStringBytes() {
			// Starts from "" so an inactive member yields an empty ByteString.
			Object ref = "";
			if (valueCase_ == 1) {
				ref = value_;
			}
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8(
						(String) ref);
				// Caches the bytes only for the active string member.
				if (valueCase_ == 1) {
					value_ = b;
				}
				return b;
			} else {
				return (ByteString) ref;
			}
		}

		public static final int BOOLEAN_FIELD_NUMBER = 2;
		/**
		 * <code>bool boolean = 2;</code>
		 * @return Whether the boolean field is set.
		 */
		@Override
		public boolean hasBoolean() {
			return valueCase_ == 2;
		}
		/**
		 * <code>bool boolean = 2;</code>
		 * @return The boolean.
		 */
		@Override
		public boolean getBoolean() {
			// Case 2 is always paired with a Boolean in value_ by the setter, merge and parse
			// paths.
			if (valueCase_ == 2) {
				return (Boolean) value_;
			}
			// Falls back to false when another member or none is active; hasBoolean tells a stored
			// false from an unset value.
			return false;
		}

		public static final int LONG_FIELD_NUMBER = 3;
		/**
		 * <code>sint64 long = 3;</code>
		 * @return Whether the long field is set.
		 */
		@Override
		public boolean hasLong() {
			return valueCase_ == 3;
		}
		/**
		 * <code>sint64 long = 3;</code>
		 * @return The long.
		 */
		@Override
		public long getLong() {
			// Case 3 pairs with a Long in value_.
			if (valueCase_ == 3) {
				return (Long) value_;
			}
			// 0L when the long member is not active; hasLong distinguishes a stored 0.
			return 0L;
		}

		public static final int DOUBLE_FIELD_NUMBER = 4;
		/**
		 * <code>double double = 4;</code>
		 * @return Whether the double field is set.
		 */
		@Override
		public boolean hasDouble() {
			return valueCase_ == 4;
		}
		/**
		 * <code>double double = 4;</code>
		 * @return The double.
		 */
		@Override
		public double getDouble() {
			if (valueCase_ == 4) {
				// Unboxes the stored Double while case 4 is active.
				return (Double) value_;
			}
			// 0.0 when the double member is inactive; hasDouble tells a stored 0.0 apart.
			return 0D;
		}

		/**
		 * -1 unknown, 1 true, 0 false; nothing in this message is required, so the answer is
		 * always true.
		 */
		private byte memoizedIsInitialized = -1;
		@Override
		public final boolean isInitialized() {
			byte isInitialized = memoizedIsInitialized;
			if (isInitialized == 1) return true;
			if (isInitialized == 0) return false;

			memoizedIsInitialized = 1;
			return true;
		}

		@Override
		public void writeTo(CodedOutputStream output)
				throws IOException {
			// A member is written only while it is active, but then even its default ("", false,
			// 0, 0.0) is emitted, because in a oneof the case, not the value, carries presence.
			if (valueCase_ == 1) {
				GeneratedMessageV3.writeString(output, 1, value_);
			}
			if (valueCase_ == 2) {
				output.writeBool(
						2, (Boolean) value_);
			}
			if (valueCase_ == 3) {
				// sint64 uses ZigZag encoding so small negatives stay short: -1 becomes 1 and 1
				// becomes 2, each a one-byte varint after the tag.
				output.writeSInt64(
						3, (Long) value_);
			}
			if (valueCase_ == 4) {
				// Doubles always take 8 fixed bytes after the tag.
				output.writeDouble(
						4, (Double) value_);
			}
			// Unknown fields follow whichever member was written.
			getUnknownFields().writeTo(output);
		}

		@Override
		public int getSerializedSize() {
			int size = memoizedSize;
			// Returns the cached size when one exists; the immutable message cannot change it.
			if (size != -1) return size;

			size = 0;
			// Sizes mirror writeTo: string is tag + length + bytes; bool 1 + 1 = 2; sint64 1 + the
			// varint of the ZigZag value, so 64 maps to 128, a 2-byte varint, 3 in total; double 1
			// + 8 = 9.
			if (valueCase_ == 1) {
				size += GeneratedMessageV3.computeStringSize(1, value_);
			}
			if (valueCase_ == 2) {
				size += CodedOutputStream
						.computeBoolSize(
								2, (Boolean) value_);
			}
			if (valueCase_ == 3) {
				size += CodedOutputStream
						.computeSInt64Size(
								3, (Long) value_);
			}
			if (valueCase_ == 4) {
				size += CodedOutputStream
						.computeDoubleSize(
								4, (Double) value_);
			}
			// Adds the unknown fields kept from parsing.
			size += getUnknownFields().getSerializedSize();
			memoizedSize = size;
			return size;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			// Non-JsonPrimitivePB arguments go to the superclass comparison.
			if (!(obj instanceof JsonPrimitivePB)) {
				return super.equals(obj);
			}
			JsonPrimitivePB other = (JsonPrimitivePB) obj;

			// Different active members, or one set and one not, are unequal before any value is
			// read.
			if (!getValueCase().equals(other.getValueCase())) return false;
			switch (valueCase_) {
				case 1:
					// Compares decoded text, so the cached representation on either side does not
					// matter.
					if (!getString()
							.equals(other.getString())) return false;
					break;
				case 2:
					if (getBoolean()
							!= other.getBoolean()) return false;
					break;
				case 3:
					if (getLong()
							!= other.getLong()) return false;
					break;
				case 4:
					// Compares bit patterns, so NaN equals NaN and 0.0 differs from -0.0, keeping
					// equals in line with hashCode.
					if (Double.doubleToLongBits(getDouble())
							!= Double.doubleToLongBits(
							other.getDouble())) return false;
					break;
				// With nothing set, only the unknown fields decide equality.
				case 0:
				default:
			}
			if (!getUnknownFields().equals(other.getUnknownFields())) return false;
			return true;
		}

		@Override
		public int hashCode() {
			// 0 marks not computed; a real hash of 0 is recomputed on every call.
			if (memoizedHashCode != 0) {
				return memoizedHashCode;
			}
			int hash = 41;
			hash = (19 * hash) + getDescriptor().hashCode();
			// Only the active member contributes its field number and value, so two messages with
			// different members hash apart in most cases.
			switch (valueCase_) {
				case 1:
					hash = (37 * hash) + STRING_FIELD_NUMBER;
					hash = (53 * hash) + getString().hashCode();
					break;
				case 2:
					hash = (37 * hash) + BOOLEAN_FIELD_NUMBER;
					// Internal.hashBoolean gives fixed distinct hashes for true and false.
					hash = (53 * hash) + Internal.hashBoolean(
							getBoolean());
					break;
				case 3:
					hash = (37 * hash) + LONG_FIELD_NUMBER;
					// Internal.hashLong folds the 64-bit value into an int.
					hash = (53 * hash) + Internal.hashLong(
							getLong());
					break;
				case 4:
					hash = (37 * hash) + DOUBLE_FIELD_NUMBER;
					// Hashes the bit pattern of the double, matching equals for NaN and signed
					// zeros.
					hash = (53 * hash) + Internal.hashLong(
							Double.doubleToLongBits(getDouble()));
					break;
				case 0:
				default:
			}
			hash = (29 * hash) + getUnknownFields().hashCode();
			memoizedHashCode = hash;
			return hash;
		}

		public static JsonPrimitivePB parseFrom(
				ByteBuffer data)
				throws InvalidProtocolBufferException {
			// In-memory overloads delegate to PARSER; malformed bytes raise
			// InvalidProtocolBufferException.
			return PARSER.parseFrom(data);
		}
		public static JsonPrimitivePB parseFrom(
				ByteBuffer data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static JsonPrimitivePB parseFrom(
				ByteString data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static JsonPrimitivePB parseFrom(
				ByteString data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static JsonPrimitivePB parseFrom(byte[] data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static JsonPrimitivePB parseFrom(
				byte[] data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static JsonPrimitivePB parseFrom(InputStream input)
				throws IOException {
			// Treats the rest of the stream as one message; I/O errors surface as IOException.
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input);
		}
		public static JsonPrimitivePB parseFrom(
				InputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input, extensionRegistry);
		}

		public static JsonPrimitivePB parseDelimitedFrom(InputStream input)
				throws IOException {
			// Length-prefixed read, so primitives can be streamed one after another.
			return GeneratedMessageV3
					.parseDelimitedWithIOException(PARSER, input);
		}

		public static JsonPrimitivePB parseDelimitedFrom(
				InputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
		}
		public static JsonPrimitivePB parseFrom(
				CodedInputStream input)
				throws IOException {
			// Reads from the given coded stream until a zero tag.
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input);
		}
		public static JsonPrimitivePB parseFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input, extensionRegistry);
		}

		@Override
		public Builder newBuilderForType() { return newBuilder(); }
		public static Builder newBuilder() {
			// New builders begin from the shared default, which toBuilder turns into a blank
			// Builder.
			return DEFAULT_INSTANCE.toBuilder();
		}
		public static Builder newBuilder(JsonPrimitivePB prototype) {
			// Copies the prototype's active member and unknown fields into a fresh builder.
			return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
		}
		@Override
		public Builder toBuilder() {
			// Non-default messages are copied through mergeFrom; the default needs no copy.
			return this == DEFAULT_INSTANCE
					? new Builder() : new Builder().mergeFrom(this);
		}

		@Override
		protected Builder newBuilderForType(
				BuilderParent parent) {
			// The parent is notified when this child builder changes.
			Builder builder = new Builder(parent);
			return builder;
		}
		/**
		 * Protobuf type {@code metro.protobuf.JsonPrimitivePB}
		 */
		public static final class Builder extends
				GeneratedMessageV3.Builder<Builder> implements
				// @@protoc_insertion_point(builder_implements:metro.protobuf.JsonPrimitivePB)
				JsonPrimitivePBOrBuilder {
			public static final Descriptors.Descriptor
			getDescriptor() {
				return JsonProto.internal_static_metro_protobuf_JsonPrimitivePB_descriptor;
			}

			@Override
			protected FieldAccessorTable
			internalGetFieldAccessorTable() {
				return JsonProto.internal_static_metro_protobuf_JsonPrimitivePB_fieldAccessorTable
						.ensureFieldAccessorsInitialized(
								JsonPrimitivePB.class, Builder.class);
			}

			// Construct using JsonPrimitivePB.newBuilder()
			private Builder() {}

			private Builder(
					BuilderParent parent) {
				super(parent);
			}
			@Override
			public Builder clear() {
				// Drops whichever member was active; bitField0_ is reset as well, although the
				// oneof members do not use it.
				super.clear();
				bitField0_ = 0;
				valueCase_ = 0;
				value_ = null;
				return this;
			}

			@Override
			public Descriptors.Descriptor
			getDescriptorForType() {
				return JsonProto.internal_static_metro_protobuf_JsonPrimitivePB_descriptor;
			}

			@Override
			public JsonPrimitivePB getDefaultInstanceForType() {
				return JsonPrimitivePB.getDefaultInstance();
			}

			@Override
			public JsonPrimitivePB build() {
				// Always returns the built message here, as isInitialized never fails for this
				// type.
				JsonPrimitivePB result = buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			@Override
			public JsonPrimitivePB buildPartial() {
				JsonPrimitivePB result = new JsonPrimitivePB(this);
				// Oneof state is copied by buildPartialOneofs regardless of bitField0_, so the
				// discriminator and value always reach the message.
				if (bitField0_ != 0) { buildPartial0(result); }
				buildPartialOneofs(result);
				onBuilt();
				return result;
			}

			/**
			 * Every field of this message lives in the oneof, so there is nothing here to copy.
			 */
			private void buildPartial0(JsonPrimitivePB result) {
				int from_bitField0_ = bitField0_;
			}

			private void buildPartialOneofs(JsonPrimitivePB result) {
				// The value object is shared with the message; Strings, ByteStrings and boxed
				// primitives are immutable.
				result.valueCase_ = valueCase_;
				result.value_ = this.value_;
			}

			@Override
			public Builder clone() {
				return super.clone();
			}
			@Override
			public Builder setField(
					Descriptors.FieldDescriptor field,
					Object value) {
				// The reflective and cloning overrides in this block forward to the superclass and
				// return this builder.
				return super.setField(field, value);
			}
			@Override
			public Builder clearField(
					Descriptors.FieldDescriptor field) {
				return super.clearField(field);
			}
			@Override
			public Builder clearOneof(
					Descriptors.OneofDescriptor oneof) {
				return super.clearOneof(oneof);
			}
			@Override
			public Builder setRepeatedField(
					Descriptors.FieldDescriptor field,
					int index, Object value) {
				return super.setRepeatedField(field, index, value);
			}
			@Override
			public Builder addRepeatedField(
					Descriptors.FieldDescriptor field,
					Object value) {
				return super.addRepeatedField(field, value);
			}
			@Override
			public Builder mergeFrom(Message other) {
				// Same-type merges go to the typed overload; other messages are merged
				// reflectively.
				if (other instanceof JsonPrimitivePB) {
					return mergeFrom((JsonPrimitivePB)other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			public Builder mergeFrom(JsonPrimitivePB other) {
				// Merging the default instance is recognized by identity and does nothing.
				if (other == JsonPrimitivePB.getDefaultInstance()) return this;
				// The other message's active member replaces whatever this builder holds, even a
				// different member; VALUE_NOT_SET leaves this builder's member as it is.
				switch (other.getValueCase()) {
					case STRING: {
						valueCase_ = 1;
						// Copies the raw String or ByteString, so no UTF-8 decode happens during
						// the merge.
						value_ = other.value_;
						onChanged();
						break;
					}
					case BOOLEAN: {
						// Going through setBoolean also switches the discriminator and notifies
						// listeners.
						setBoolean(other.getBoolean());
						break;
					}
					case LONG: {
						setLong(other.getLong());
						break;
					}
					case DOUBLE: {
						setDouble(other.getDouble());
						break;
					}
					case VALUE_NOT_SET: {
						break;
					}
				}
				// Unknown fields are combined, not replaced.
				this.mergeUnknownFields(other.getUnknownFields());
				onChanged();
				return this;
			}

			@Override
			public final boolean isInitialized() {
				// No required fields, so any builder state is complete.
				return true;
			}

			@Override
			public Builder mergeFrom(
					CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
					throws IOException {
				// A null registry is rejected before parsing begins.
				if (extensionRegistry == null) {
					throw new NullPointerException();
				}
				try {
					boolean done = false;
					while (!done) {
						int tag = input.readTag();
						// Tags: 10 = field 1 length-delimited, 16 = field 2 varint, 24 = field 3
						// varint, 33 = field 4 fixed 64-bit (4 << 3 | 1). Each case replaces the
						// oneof, so if several members appear, the last one read wins.
						switch (tag) {
							case 0:
								done = true;
								break;
							case 10: {
								// The string is read into a local first, so an invalid UTF-8 error
								// leaves the previously active member intact.
								String s = input.readStringRequireUtf8();
								valueCase_ = 1;
								value_ = s;
								break;
							} // case 10
							case 16: {
								// Boolean is read as a varint and boxed into value_.
								value_ = input.readBool();
								valueCase_ = 2;
								break;
							} // case 16
							case 24: {
								// readSInt64 reverses ZigZag: a wire value of 3 becomes -2, 4
								// becomes 2.
								value_ = input.readSInt64();
								valueCase_ = 3;
								break;
							} // case 24
							case 33: {
								// Reads 8 little-endian bytes into a double.
								value_ = input.readDouble();
								valueCase_ = 4;
								break;
							} // case 33
							default: {
								// Unrecognized tags are kept as unknown fields; an end-group tag
								// stops the loop.
								if (!super.parseUnknownField(input, extensionRegistry, tag)) {
									done = true; // was an endgroup tag
								}
								break;
							} // default:
						} // switch (tag)
					} // while (!done)
				} catch (InvalidProtocolBufferException e) {
					// Re-exposes a wrapped I/O failure as the original IOException.
					throw e.unwrapIOException();
				} finally {
					// Parents are notified even after a failed parse, since the builder may
					// already hold a member.
					onChanged();
				} // finally
				return this;
			}
			/**
			 * Same encoding as the message: 0 none, 1 string, 2 boolean, 3 long, 4 double, with
			 * value_ holding the matching object.
			 */
			private int valueCase_ = 0;
			private Object value_;
			public ValueCase
			getValueCase() {
				return ValueCase.forNumber(
						valueCase_);
			}

			/**
			 * Clears whichever member is active; the clear method of each member below only acts
			 * when that member is the active one.
			 */
			public Builder clearValue() {
				valueCase_ = 0;
				value_ = null;
				onChanged();
				return this;
			}

			private int bitField0_;

			/**
			 * <code>string string = 1;</code>
			 * @return Whether the string field is set.
			 */
			@Override
			public boolean hasString() {
				// A set empty string still counts as present.
				return valueCase_ == 1;
			}
			/**
			 * <code>string string = 1;</code>
			 * @return The string.
			 */
			@Override
			public String getString() {
				// Falls back to "" when the string member is not active, without touching value_.
				Object ref = "";
				if (valueCase_ == 1) {
					ref = value_;
				}
				if (!(ref instanceof String)) {
					ByteString bs =
							(ByteString) ref;
					String s = bs.toStringUtf8();
					// Keeps the decoded form only while string is still the active member.
					if (valueCase_ == 1) {
						value_ = s;
					}
					return s;
				} else {
					return (String) ref;
				}
			}
			/**
			 * <code>string string = 1;</code>
			 * @return The bytes for string.
			 */
			@Override
			public ByteString
			getStringBytes() {
				Object ref = "";
				if (valueCase_ == 1) {
					ref = value_;
				}
				if (ref instanceof String) {
					ByteString b = ByteString.copyFromUtf8(
							(String) ref);
					// Caches the encoded bytes only for the active string member.
					if (valueCase_ == 1) {
						value_ = b;
					}
					return b;
				} else {
					return (ByteString) ref;
				}
			}
			/**
			 * <code>string string = 1;</code>
			 * @param value The string to set.
			 * @return This builder for chaining.
			 */
			public Builder setString(
					String value) {
				// Null is rejected; selecting string discards any boolean, long or double that was
				// set.
				if (value == null) { throw new NullPointerException(); }
				valueCase_ = 1;
				value_ = value;
				onChanged();
				return this;
			}
			/**
			 * <code>string string = 1;</code>
			 * @return This builder for chaining.
			 */
			public Builder clearString() {
				// Conditional: clearString while a long is active leaves the long untouched.
				if (valueCase_ == 1) {
					valueCase_ = 0;
					value_ = null;
					onChanged();
				}
				return this;
			}
			/**
			 * <code>string string = 1;</code>
			 * @param value The bytes for string to set.
			 * @return This builder for chaining.
			 */
			public Builder setStringBytes(
					ByteString value) {
				if (value == null) { throw new NullPointerException(); }
				// Throws IllegalArgumentException for bytes that are not valid UTF-8, before any
				// state changes.
				checkByteStringIsUtf8(value);
				valueCase_ = 1;
				value_ = value;
				onChanged();
				return this;
			}

			/**
			 * <code>bool boolean = 2;</code>
			 * @return Whether the boolean field is set.
			 */
			@Override
			public boolean hasBoolean() {
				return valueCase_ == 2;
			}
			/**
			 * <code>bool boolean = 2;</code>
			 * @return The boolean.
			 */
			@Override
			public boolean getBoolean() {
				if (valueCase_ == 2) {
					// Case 2 always pairs with a Boolean stored by setBoolean or by parsing.
					return (Boolean) value_;
				}
				return false;
			}
			/**
			 * <code>bool boolean = 2;</code>
			 * @param value The boolean to set.
			 * @return This builder for chaining.
			 */
			public Builder setBoolean(boolean value) {

				// The primitive is boxed on assignment, replacing any other active member.
				valueCase_ = 2;
				value_ = value;
				onChanged();
				return this;
			}
			/**
			 * <code>bool boolean = 2;</code>
			 * @return This builder for chaining.
			 */
			public Builder clearBoolean() {
				// Only clears when boolean is the active member.
				if (valueCase_ == 2) {
					valueCase_ = 0;
					value_ = null;
					onChanged();
				}
				return this;
			}

			/**
			 * <code>sint64 long = 3;</code>
			 * @return Whether the long field is set.
			 */
			@Override
			public boolean hasLong() {
				return valueCase_ == 3;
			}
			/**
			 * <code>sint64 long = 3;</code>
			 * @return The long.
			 */
			@Override
			public long getLong() {
				if (valueCase_ == 3) {
					// Case 3 always pairs with a Long here.
					return (Long) value_;
				}
				return 0L;
			}
			/**
			 * <code>sint64 long = 3;</code>
			 * @param value The long to set.
			 * @return This builder for chaining.
			 */
			public Builder setLong(long value) {

				// Boxed and stored, replacing the previous member; ZigZag applies only when it is
				// written out.
				valueCase_ = 3;
				value_ = value;
				onChanged();
				return this;
			}
			/**
			 * <code>sint64 long = 3;</code>
			 * @return This builder for chaining.
			 */
			public Builder clearLong() {
				// No effect unless long is the active member.
				if (valueCase_ == 3) {
					valueCase_ = 0;
					value_ = null;
					onChanged();
				}
				return this;
			}

			/**
			 * <code>double double = 4;</code>
			 * @return Whether the double field is set.
			 */
			@Override
			public boolean hasDouble() {
				return valueCase_ == 4;
			}
			/**
			 * <code>double double = 4;</code>
			 * @return The double.
			 */
			@Override
			public double getDouble() {
				if (valueCase_ == 4) {
					// Case 4 always pairs with a Double here.
					return (Double) value_;
				}
				return 0D;
			}
			/**
			 * <code>double double = 4;</code>
			 * @param value The double to set.
			 * @return This builder for chaining.
			 */
			public Builder setDouble(double value) {

				// Stores the value as a Double; NaN and -0.0 are kept exactly, as equals compares
				// bit patterns.
				valueCase_ = 4;
				value_ = value;
				onChanged();
				return this;
			}
			/**
			 * <code>double double = 4;</code>
			 * @return This builder for chaining.
			 */
			public Builder clearDouble() {
				// No effect unless double is the active member.
				if (valueCase_ == 4) {
					valueCase_ = 0;
					value_ = null;
					onChanged();
				}
				return this;
			}
			@Override
			public final Builder setUnknownFields(
					final UnknownFieldSet unknownFields) {
				// Unknown-field replacement and merging forward unchanged to the superclass.
				return super.setUnknownFields(unknownFields);
			}

			@Override
			public final Builder mergeUnknownFields(
					final UnknownFieldSet unknownFields) {
				return super.mergeUnknownFields(unknownFields);
			}


			// @@protoc_insertion_point(builder_scope:metro.protobuf.JsonPrimitivePB)
		}

		// @@protoc_insertion_point(class_scope:metro.protobuf.JsonPrimitivePB)
		private static final JsonPrimitivePB DEFAULT_INSTANCE;
		static {
			// Shared empty primitive; JsonElementPB returns it while its primitive member is
			// inactive.
			DEFAULT_INSTANCE = new JsonPrimitivePB();
		}

		public static JsonPrimitivePB getDefaultInstance() {
			return DEFAULT_INSTANCE;
		}

		private static final Parser<JsonPrimitivePB>
				PARSER = new AbstractParser<JsonPrimitivePB>() {
			@Override
			public JsonPrimitivePB parsePartialFrom(
					CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
					throws InvalidProtocolBufferException {
				// A fresh builder per call keeps the shared parser free of per-parse state.
				Builder builder = newBuilder();
				try {
					builder.mergeFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					// The partial primitive read so far is attached to the exception.
					throw e.setUnfinishedMessage(builder.buildPartial());
				} catch (UninitializedMessageException e) {
					throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
				} catch (IOException e) {
					throw new InvalidProtocolBufferException(e)
							.setUnfinishedMessage(builder.buildPartial());
				}
				// The initialization check runs later in AbstractParser's parseFrom.
				return builder.buildPartial();
			}
		};

		public static Parser<JsonPrimitivePB> parser() {
			return PARSER;
		}

		@Override
		public Parser<JsonPrimitivePB> getParserForType() {
			return PARSER;
		}

		@Override
		public JsonPrimitivePB getDefaultInstanceForType() {
			return DEFAULT_INSTANCE;
		}

	}

	/**
	 * Read-only view of an element's oneof, which holds at most one of object, array, primitive or
	 * null, shared by the message and its builder.
	 */
	public interface JsonElementPBOrBuilder extends
					// @@protoc_insertion_point(interface_extends:metro.protobuf.JsonElementPB)
					MessageOrBuilder {
		/**
		 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
		 * @return Whether the jsonObject field is set.
		 */
		boolean hasJsonObject();
		/**
		 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
		 * @return The jsonObject.
		 */
		JsonObjectPB getJsonObject();
		/**
		 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
		 */
		JsonObjectPBOrBuilder getJsonObjectOrBuilder();

		/**
		 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
		 * @return Whether the jsonArray field is set.
		 */
		boolean hasJsonArray();
		/**
		 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
		 * @return The jsonArray.
		 */
		JsonArrayPB getJsonArray();
		/**
		 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
		 */
		JsonArrayPBOrBuilder getJsonArrayOrBuilder();

		/**
		 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
		 * @return Whether the jsonPrimitive field is set.
		 */
		boolean hasJsonPrimitive();
		/**
		 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
		 * @return The jsonPrimitive.
		 */
		JsonPrimitivePB getJsonPrimitive();
		/**
		 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
		 */
		JsonPrimitivePBOrBuilder getJsonPrimitiveOrBuilder();

		/**
		 * <code>bool JsonNull = 4;</code>
		 * @return Whether the jsonNull field is set.
		 */
		boolean hasJsonNull();
		/**
		 * <code>bool JsonNull = 4;</code>
		 * @return The jsonNull.
		 */
		boolean getJsonNull();

		/**
		 * Which of object, array, primitive or null is active, or THEELEMENT_NOT_SET.
		 */
		JsonElementPB.TheElementCase getTheElementCase();
	}
	/**
	 * Protobuf type {@code metro.protobuf.JsonElementPB}
	 */
	public static final class JsonElementPB extends
			GeneratedMessageV3 implements
			// @@protoc_insertion_point(message_implements:metro.protobuf.JsonElementPB)
			JsonElementPBOrBuilder {
		private static final long serialVersionUID = 0L;
		// Use JsonElementPB.newBuilder() to construct.
		private JsonElementPB(GeneratedMessageV3.Builder<?>
											builder) {
			super(builder);
		}
		/**
		 * A discriminator of 0 and a null theElement_ already describe an empty element.
		 */
		private JsonElementPB() {
		}

		@Override
		@SuppressWarnings({"unused"})
		protected Object newInstance(
				UnusedPrivateParameter unused) {
			// New empty element for reflective creation.
			return new JsonElementPB();
		}

		public static final Descriptors.Descriptor
		getDescriptor() {
			// Assigned from position 3 of the file's message types by JsonProto's static
			// initializer.
			return JsonProto.internal_static_metro_protobuf_JsonElementPB_descriptor;
		}

		@Override
		protected FieldAccessorTable
		internalGetFieldAccessorTable() {
			// Binds "JsonObject", "JsonArray", "JsonPrimitive", "JsonNull" and the oneof name
			// "TheElement" to this class on first use.
			return JsonProto.internal_static_metro_protobuf_JsonElementPB_fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							JsonElementPB.class, Builder.class);
		}

		/**
		 * Discriminator 0 to 4; theElement_ holds a JsonObjectPB, JsonArrayPB, JsonPrimitivePB or
		 * Boolean to match.
		 */
		private int theElementCase_ = 0;
		private Object theElement_;
		/**
		 * Numbers equal the field numbers, so forNumber maps theElementCase_ directly.
		 */
		public enum TheElementCase
				implements Internal.EnumLite,
				AbstractMessageLite.InternalOneOfEnum {
			JSONOBJECT(1),
			JSONARRAY(2),
			JSONPRIMITIVE(3),
			JSONNULL(4),
			THEELEMENT_NOT_SET(0);
			private final int value;
			private TheElementCase(int value) {
				this.value = value;
			}
			/**
			 * @param value The number of the enum to look for.
			 * @return The enum associated with the given number.
			 * @deprecated Use {@link #forNumber(int)} instead.
			 */
			@Deprecated
			public static TheElementCase valueOf(int value) {
				// Deprecated alias of forNumber.
				return forNumber(value);
			}

			public static TheElementCase forNumber(int value) {
				switch (value) {
					case 1: return JSONOBJECT;
					case 2: return JSONARRAY;
					case 3: return JSONPRIMITIVE;
					case 4: return JSONNULL;
					case 0: return THEELEMENT_NOT_SET;
					// Numbers outside 0 to 4 map to null.
					default: return null;
				}
			}
			public int getNumber() {
				return this.value;
			}
		};

		public TheElementCase
		getTheElementCase() {
			return TheElementCase.forNumber(
					theElementCase_);
		}

		public static final int JSONOBJECT_FIELD_NUMBER = 1;
		/**
		 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
		 * @return Whether the jsonObject field is set.
		 */
		@Override
		public boolean hasJsonObject() {
			// Presence depends only on the discriminator.
			return theElementCase_ == 1;
		}
		/**
		 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
		 * @return The jsonObject.
		 */
		@Override
		public JsonObjectPB getJsonObject() {
			if (theElementCase_ == 1) {
				// Case 1 always holds a built JsonObjectPB in the message, never a builder.
				return (JsonObjectPB) theElement_;
			}
			// Unset or another member active: returns the shared default instance, never null.
			return JsonObjectPB.getDefaultInstance();
		}
		/**
		 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
		 */
		@Override
		public JsonObjectPBOrBuilder getJsonObjectOrBuilder() {
			if (theElementCase_ == 1) {
				// The message is immutable, so the same object serves as its OrBuilder view.
				return (JsonObjectPB) theElement_;
			}
			return JsonObjectPB.getDefaultInstance();
		}

		public static final int JSONARRAY_FIELD_NUMBER = 2;
		/**
		 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
		 * @return Whether the jsonArray field is set.
		 */
		@Override
		public boolean hasJsonArray() {
			return theElementCase_ == 2;
		}
		/**
		 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
		 * @return The jsonArray.
		 */
		@Override
		public JsonArrayPB getJsonArray() {
			if (theElementCase_ == 2) {
				// Case 2 holds a built JsonArrayPB.
				return (JsonArrayPB) theElement_;
			}
			// The shared default array when the array member is inactive.
			return JsonArrayPB.getDefaultInstance();
		}
		/**
		 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
		 */
		@Override
		public JsonArrayPBOrBuilder getJsonArrayOrBuilder() {
			if (theElementCase_ == 2) {
				return (JsonArrayPB) theElement_;
			}
			return JsonArrayPB.getDefaultInstance();
		}

		public static final int JSONPRIMITIVE_FIELD_NUMBER = 3;
		/**
		 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
		 * @return Whether the jsonPrimitive field is set.
		 */
		@Override
		public boolean hasJsonPrimitive() {
			return theElementCase_ == 3;
		}
		/**
		 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
		 * @return The jsonPrimitive.
		 */
		@Override
		public JsonPrimitivePB getJsonPrimitive() {
			if (theElementCase_ == 3) {
				// Case 3 holds a built JsonPrimitivePB.
				return (JsonPrimitivePB) theElement_;
			}
			// The shared default primitive when inactive, so callers can chain getters without
			// null checks.
			return JsonPrimitivePB.getDefaultInstance();
		}
		/**
		 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
		 */
		@Override
		public JsonPrimitivePBOrBuilder getJsonPrimitiveOrBuilder() {
			if (theElementCase_ == 3) {
				return (JsonPrimitivePB) theElement_;
			}
			return JsonPrimitivePB.getDefaultInstance();
		}

		public static final int JSONNULL_FIELD_NUMBER = 4;
		/**
		 * <code>bool JsonNull = 4;</code>
		 * @return Whether the jsonNull field is set.
		 */
		@Override
		public boolean hasJsonNull() {
			// True when the null member is active, whatever flag it stores.
			return theElementCase_ == 4;
		}
		/**
		 * <code>bool JsonNull = 4;</code>
		 * @return The jsonNull.
		 */
		@Override
		public boolean getJsonNull() {
			if (theElementCase_ == 4) {
				// Returns the stored flag; hasJsonNull, not this value, tells whether the null
				// member is the active one.
				return (Boolean) theElement_;
			}
			return false;
		}

		/**
		 * -1 unknown, 1 true, 0 false; with no required fields the answer is always true.
		 */
		private byte memoizedIsInitialized = -1;
		@Override
		public final boolean isInitialized() {
			byte isInitialized = memoizedIsInitialized;
			if (isInitialized == 1) return true;
			if (isInitialized == 0) return false;

			memoizedIsInitialized = 1;
			return true;
		}

		@Override
		public void writeTo(CodedOutputStream output)
				throws IOException {
			if (theElementCase_ == 1) {
				// Nested messages are written as tag, length varint, then the child's own bytes,
				// with the child's size taken from its own cache.
				output.writeMessage(1, (JsonObjectPB) theElement_);
			}
			if (theElementCase_ == 2) {
				output.writeMessage(2, (JsonArrayPB) theElement_);
			}
			if (theElementCase_ == 3) {
				output.writeMessage(3, (JsonPrimitivePB) theElement_);
			}
			if (theElementCase_ == 4) {
				// Written even when false, since case 4 is what records presence.
				output.writeBool(
						4, (Boolean) theElement_);
			}
			// Unknown fields follow the active member.
			getUnknownFields().writeTo(output);
		}

		@Override
		public int getSerializedSize() {
			int size = memoizedSize;
			// Returns the cached size; the whole tree below is immutable, so it cannot change.
			if (size != -1) return size;

			size = 0;
			if (theElementCase_ == 1) {
				// computeMessageSize adds tag and length prefix to the child's size: an object
				// child of 4 bytes costs 1 + 1 + 4 = 6.
				size += CodedOutputStream
						.computeMessageSize(1, (JsonObjectPB) theElement_);
			}
			if (theElementCase_ == 2) {
				size += CodedOutputStream
						.computeMessageSize(2, (JsonArrayPB) theElement_);
			}
			if (theElementCase_ == 3) {
				size += CodedOutputStream
						.computeMessageSize(3, (JsonPrimitivePB) theElement_);
			}
			if (theElementCase_ == 4) {
				// A set null member always costs 2 bytes: tag plus one varint byte.
				size += CodedOutputStream
						.computeBoolSize(
								4, (Boolean) theElement_);
			}
			size += getUnknownFields().getSerializedSize();
			memoizedSize = size;
			return size;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			// Non-JsonElementPB arguments fall back to the superclass comparison.
			if (!(obj instanceof JsonElementPB)) {
				return super.equals(obj);
			}
			JsonElementPB other = (JsonElementPB) obj;

			// Elements with different active members are unequal before any child is compared.
			if (!getTheElementCase().equals(other.getTheElementCase())) return false;
			switch (theElementCase_) {
				case 1:
					// Child messages compare with their own equals, so the check recurses into a
					// primitive's oneof.
					if (!getJsonObject()
							.equals(other.getJsonObject())) return false;
					break;
				case 2:
					if (!getJsonArray()
							.equals(other.getJsonArray())) return false;
					break;
				case 3:
					if (!getJsonPrimitive()
							.equals(other.getJsonPrimitive())) return false;
					break;
				case 4:
					if (getJsonNull()
							!= other.getJsonNull()) return false;
					break;
				// Nothing set: only unknown fields decide.
				case 0:
				default:
			}
			if (!getUnknownFields().equals(other.getUnknownFields())) return false;
			return true;
		}

		@Override
		public int hashCode() {
			// 0 means not computed; a real hash of 0 is recomputed each time.
			if (memoizedHashCode != 0) {
				return memoizedHashCode;
			}
			int hash = 41;
			hash = (19 * hash) + getDescriptor().hashCode();
			// Only the active member contributes, using the child's cached hash, so rehashing a
			// tree is cheap after the first call.
			switch (theElementCase_) {
				case 1:
					hash = (37 * hash) + JSONOBJECT_FIELD_NUMBER;
					hash = (53 * hash) + getJsonObject().hashCode();
					break;
				case 2:
					hash = (37 * hash) + JSONARRAY_FIELD_NUMBER;
					hash = (53 * hash) + getJsonArray().hashCode();
					break;
				case 3:
					hash = (37 * hash) + JSONPRIMITIVE_FIELD_NUMBER;
					hash = (53 * hash) + getJsonPrimitive().hashCode();
					break;
				case 4:
					hash = (37 * hash) + JSONNULL_FIELD_NUMBER;
					// true and false hash to fixed, distinct values.
					hash = (53 * hash) + Internal.hashBoolean(
							getJsonNull());
					break;
				case 0:
				default:
			}
			hash = (29 * hash) + getUnknownFields().hashCode();
			memoizedHashCode = hash;
			return hash;
		}

		public static JsonElementPB parseFrom(
				ByteBuffer data)
				throws InvalidProtocolBufferException {
			// In-memory overloads delegate to PARSER, which decodes the whole nested tree.
			return PARSER.parseFrom(data);
		}
		public static JsonElementPB parseFrom(
				ByteBuffer data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static JsonElementPB parseFrom(
				ByteString data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static JsonElementPB parseFrom(
				ByteString data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static JsonElementPB parseFrom(byte[] data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static JsonElementPB parseFrom(
				byte[] data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static JsonElementPB parseFrom(InputStream input)
				throws IOException {
			// Reads the stream to its end as one element; real I/O errors stay IOExceptions.
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input);
		}
		public static JsonElementPB parseFrom(
				InputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input, extensionRegistry);
		}

		public static JsonElementPB parseDelimitedFrom(InputStream input)
				throws IOException {
			// Length-prefixed read, so elements can be streamed back to back.
			return GeneratedMessageV3
					.parseDelimitedWithIOException(PARSER, input);
		}

		public static JsonElementPB parseDelimitedFrom(
				InputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
		}
		public static JsonElementPB parseFrom(
				CodedInputStream input)
				throws IOException {
			// Reads from the coded stream until a zero tag.
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input);
		}
		public static JsonElementPB parseFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return GeneratedMessageV3
					.parseWithIOException(PARSER, input, extensionRegistry);
		}

		@Override
		public Builder newBuilderForType() { return newBuilder(); }
		public static Builder newBuilder() {
			// Builders start from the default instance; toBuilder returns a blank Builder for it.
			return DEFAULT_INSTANCE.toBuilder();
		}
		public static Builder newBuilder(JsonElementPB prototype) {
			// Merges the prototype's active member, recursively for child messages, into a fresh
			// builder.
			return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
		}
		@Override
		public Builder toBuilder() {
			// The default instance needs no copy; others are copied by mergeFrom.
			return this == DEFAULT_INSTANCE
					? new Builder() : new Builder().mergeFrom(this);
		}

		@Override
		protected Builder newBuilderForType(
				BuilderParent parent) {
			// Edits made through this child builder notify the given parent.
			Builder builder = new Builder(parent);
			return builder;
		}
		/**
		 * Protobuf type {@code metro.protobuf.JsonElementPB}
		 */
		public static final class Builder extends
				GeneratedMessageV3.Builder<Builder> implements
				// @@protoc_insertion_point(builder_implements:metro.protobuf.JsonElementPB)
				JsonElementPBOrBuilder {
			public static final Descriptors.Descriptor
			getDescriptor() {
				return JsonProto.internal_static_metro_protobuf_JsonElementPB_descriptor;
			}

			@Override
			protected FieldAccessorTable
			internalGetFieldAccessorTable() {
				return JsonProto.internal_static_metro_protobuf_JsonElementPB_fieldAccessorTable
						.ensureFieldAccessorsInitialized(
								JsonElementPB.class, Builder.class);
			}

			// Construct using JsonElementPB.newBuilder()
			private Builder() {}

			private Builder(
					BuilderParent parent) {
				super(parent);
			}
			@Override
			public Builder clear() {
				// Resets unknown fields, then clears any nested field builders without discarding
				// them, so a later get...Builder call reuses the same child builder.
				super.clear();
				bitField0_ = 0;
				if (jsonObjectBuilder_ != null) {
					jsonObjectBuilder_.clear();
				}
				if (jsonArrayBuilder_ != null) {
					jsonArrayBuilder_.clear();
				}
				if (jsonPrimitiveBuilder_ != null) {
					jsonPrimitiveBuilder_.clear();
				}
				// The discriminator and plain value are reset last, so no member is active
				// afterwards.
				theElementCase_ = 0;
				theElement_ = null;
				return this;
			}

			@Override
			public Descriptors.Descriptor
			getDescriptorForType() {
				return JsonProto.internal_static_metro_protobuf_JsonElementPB_descriptor;
			}

			@Override
			public JsonElementPB getDefaultInstanceForType() {
				return JsonElementPB.getDefaultInstance();
			}

			@Override
			public JsonElementPB build() {
				JsonElementPB result = buildPartial();
				// Never throws here, as isInitialized is always true for this type.
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			@Override
			public JsonElementPB buildPartial() {
				JsonElementPB result = new JsonElementPB(this);
				if (bitField0_ != 0) { buildPartial0(result); }
				// Oneof state is copied unconditionally; bitField0_ plays no part for these
				// members.
				buildPartialOneofs(result);
				onBuilt();
				return result;
			}

			/**
			 * All fields of this message sit in the oneof, so there is nothing here to copy.
			 */
			private void buildPartial0(JsonElementPB result) {
				int from_bitField0_ = bitField0_;
			}

			private void buildPartialOneofs(JsonElementPB result) {
				result.theElementCase_ = theElementCase_;
				// The plain value is copied first; when a field builder owns the active member,
				// theElement_ is null and is replaced below.
				result.theElement_ = this.theElement_;
				if (theElementCase_ == 1 &&
						jsonObjectBuilder_ != null) {
					// A field builder in use for the active member supplies the value by building
					// its current content; the child types have no required fields, so this build
					// does not throw.
					result.theElement_ = jsonObjectBuilder_.build();
				}
				if (theElementCase_ == 2 &&
						jsonArrayBuilder_ != null) {
					result.theElement_ = jsonArrayBuilder_.build();
				}
				if (theElementCase_ == 3 &&
						jsonPrimitiveBuilder_ != null) {
					result.theElement_ = jsonPrimitiveBuilder_.build();
				}
			}

			@Override
			public Builder clone() {
				return super.clone();
			}
			@Override
			public Builder setField(
					Descriptors.FieldDescriptor field,
					Object value) {
				// The reflective and cloning overrides in this block forward to the superclass
				// unchanged.
				return super.setField(field, value);
			}
			@Override
			public Builder clearField(
					Descriptors.FieldDescriptor field) {
				return super.clearField(field);
			}
			@Override
			public Builder clearOneof(
					Descriptors.OneofDescriptor oneof) {
				return super.clearOneof(oneof);
			}
			@Override
			public Builder setRepeatedField(
					Descriptors.FieldDescriptor field,
					int index, Object value) {
				return super.setRepeatedField(field, index, value);
			}
			@Override
			public Builder addRepeatedField(
					Descriptors.FieldDescriptor field,
					Object value) {
				return super.addRepeatedField(field, value);
			}
			@Override
			public Builder mergeFrom(Message other) {
				// Same-type merges use the typed overload below; others are merged reflectively.
				if (other instanceof JsonElementPB) {
					return mergeFrom((JsonElementPB)other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			public Builder mergeFrom(JsonElementPB other) {
				// The default instance is detected by identity, and merging it changes nothing.
				if (other == JsonElementPB.getDefaultInstance()) return this;
				// Child messages are merged into the current one when the same member is active,
				// so a nested asString is only replaced if the incoming one is non-empty; a
				// different member replaces the current one.
				switch (other.getTheElementCase()) {
					case JSONOBJECT: {
						mergeJsonObject(other.getJsonObject());
						break;
					}
					case JSONARRAY: {
						mergeJsonArray(other.getJsonArray());
						break;
					}
					case JSONPRIMITIVE: {
						mergeJsonPrimitive(other.getJsonPrimitive());
						break;
					}
					case JSONNULL: {
						// The flag is copied by value; any active message member is replaced.
						setJsonNull(other.getJsonNull());
						break;
					}
					case THEELEMENT_NOT_SET: {
						break;
					}
				}
				// Unknown fields from both sides are combined.
				this.mergeUnknownFields(other.getUnknownFields());
				onChanged();
				return this;
			}

			@Override
			public final boolean isInitialized() {
				// Any builder state is complete, as nothing is required.
				return true;
			}

			@Override
			public Builder mergeFrom(
					CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
					throws IOException {
				// A null registry is rejected before anything is read.
				if (extensionRegistry == null) {
					throw new NullPointerException();
				}
				try {
					boolean done = false;
					while (!done) {
						int tag = input.readTag();
						switch (tag) {
							case 0:
								done = true;
								break;
							case 10: {
								// Tag 10 is field 1, length-delimited. Parsing goes straight into
								// the nested field builder, created on demand; if field 1 appears
								// twice, the second occurrence merges into the first instead of
								// replacing it.
								input.readMessage(
										getJsonObjectFieldBuilder().getBuilder(),
										extensionRegistry);
								// getJsonObjectFieldBuilder has already set the case to 1; setting
								// it again after the read keeps the value consistent.
								theElementCase_ = 1;
								break;
							} // case 10
							case 18: {
								// Tag 18 = field 2, length-delimited; the array is merged into its
								// field builder, which is created on demand.
								input.readMessage(
										getJsonArrayFieldBuilder().getBuilder(),
										extensionRegistry);
								theElementCase_ = 2;
								break;
							} // case 18
							case 26: {
								// Tag 26 = field 3, length-delimited; repeated primitives merge,
								// so the later active value member wins inside the child.
								input.readMessage(
										getJsonPrimitiveFieldBuilder().getBuilder(),
										extensionRegistry);
								theElementCase_ = 3;
								break;
							} // case 26
							case 32: {
								// Tag 32 = field 4 as a varint; the null flag replaces
								// theElement_, while any nested field builders stay in place and
								// are ignored as long as the case is 4.
								theElement_ = input.readBool();
								theElementCase_ = 4;
								break;
							} // case 32
							default: {
								// Unknown tags are kept; an end-group tag ends this element.
								if (!super.parseUnknownField(input, extensionRegistry, tag)) {
									done = true; // was an endgroup tag
								}
								break;
							} // default:
						} // switch (tag)
					} // while (!done)
				} catch (InvalidProtocolBufferException e) {
					// A wrapped I/O failure is rethrown as the original IOException.
					throw e.unwrapIOException();
				} finally {
					// Parents are notified even when parsing stops with an error.
					onChanged();
				} // finally
				return this;
			}
			/**
			 * Discriminator for the builder's oneof; while a field builder exists for the active
			 * member, theElement_ is null and that builder holds the value.
			 */
			private int theElementCase_ = 0;
			private Object theElement_;
			public TheElementCase
			getTheElementCase() {
				return TheElementCase.forNumber(
						theElementCase_);
			}

			/**
			 * Resets only the discriminator and plain value; nested field builders are kept and
			 * reseeded from their own state on reuse.
			 */
			public Builder clearTheElement() {
				theElementCase_ = 0;
				theElement_ = null;
				onChanged();
				return this;
			}

			private int bitField0_;

			/**
			 * Created lazily by getJsonObjectFieldBuilder; once it exists it owns the object
			 * value, and theElement_ stays null for this member.
			 */
			private SingleFieldBuilderV3<
					JsonObjectPB, JsonObjectPB.Builder, JsonObjectPBOrBuilder> jsonObjectBuilder_;
			/**
			 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
			 * @return Whether the jsonObject field is set.
			 */
			@Override
			public boolean hasJsonObject() {
				// True only while object is the active member, whether the value sits in
				// theElement_ or in the field builder.
				return theElementCase_ == 1;
			}
			/**
			 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
			 * @return The jsonObject.
			 */
			@Override
			public JsonObjectPB getJsonObject() {
				// Reads from wherever the value lives: theElement_ before a field builder exists,
				// the field builder afterwards.
				if (jsonObjectBuilder_ == null) {
					if (theElementCase_ == 1) {
						return (JsonObjectPB) theElement_;
					}
					return JsonObjectPB.getDefaultInstance();
				} else {
					if (theElementCase_ == 1) {
						// getMessage builds the current content of the nested builder, so pending
						// child edits are visible.
						return jsonObjectBuilder_.getMessage();
					}
					return JsonObjectPB.getDefaultInstance();
				}
			}
			/**
			 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
			 */
			public Builder setJsonObject(JsonObjectPB value) {
				// Without a field builder the null check is done here; with one, the value is
				// handed to setMessage instead.
				if (jsonObjectBuilder_ == null) {
					if (value == null) {
						throw new NullPointerException();
					}
					theElement_ = value;
					onChanged();
				} else {
					jsonObjectBuilder_.setMessage(value);
				}
				// Setting switches the oneof to object whichever member was active before.
				theElementCase_ = 1;
				return this;
			}
			/**
			 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
			 */
			public Builder setJsonObject(
					JsonObjectPB.Builder builderForValue) {
				if (jsonObjectBuilder_ == null) {
					// The given builder is built now; later changes to builderForValue do not
					// reach this field.
					theElement_ = builderForValue.build();
					onChanged();
				} else {
					jsonObjectBuilder_.setMessage(builderForValue.build());
				}
				theElementCase_ = 1;
				return this;
			}
			/**
			 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
			 */
			public Builder mergeJsonObject(JsonObjectPB value) {
				// Without a field builder: if object is active and not the shared default, the
				// current and new values are merged into a new message; otherwise value replaces
				// the member. Example: current asString "a" merged with "" keeps "a", merged with
				// "b" gives "b".
				if (jsonObjectBuilder_ == null) {
					// The identity check against the default instance avoids building a copy when
					// there is nothing to keep.
					if (theElementCase_ == 1 &&
							theElement_ != JsonObjectPB.getDefaultInstance()) {
						theElement_ = JsonObjectPB.newBuilder((JsonObjectPB) theElement_)
								.mergeFrom(value).buildPartial();
					} else {
						theElement_ = value;
					}
					onChanged();
				} else {
					// With a field builder, an active object is merged in place, and an inactive
					// one is overwritten by setMessage.
					if (theElementCase_ == 1) {
						jsonObjectBuilder_.mergeFrom(value);
					} else {
						jsonObjectBuilder_.setMessage(value);
					}
				}
				// Merging always leaves object as the active member.
				theElementCase_ = 1;
				return this;
			}
			/**
			 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
			 */
			public Builder clearJsonObject() {
				// Without a field builder, clearing only acts when object is active. With one, the
				// field builder is always cleared, and the discriminator too when object was
				// active.
				if (jsonObjectBuilder_ == null) {
					if (theElementCase_ == 1) {
						theElementCase_ = 0;
						theElement_ = null;
						onChanged();
					}
				} else {
					if (theElementCase_ == 1) {
						theElementCase_ = 0;
						theElement_ = null;
					}
					jsonObjectBuilder_.clear();
				}
				return this;
			}
			/**
			 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
			 */
			public JsonObjectPB.Builder getJsonObjectBuilder() {
				// Makes object the active member and returns a mutable child builder whose edits
				// flow into this builder.
				return getJsonObjectFieldBuilder().getBuilder();
			}
			/**
			 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
			 */
			@Override
			public JsonObjectPBOrBuilder getJsonObjectOrBuilder() {
				// Returns the live child builder view when one exists, so callers see pending
				// edits without building.
				if ((theElementCase_ == 1) && (jsonObjectBuilder_ != null)) {
					return jsonObjectBuilder_.getMessageOrBuilder();
				} else {
					if (theElementCase_ == 1) {
						return (JsonObjectPB) theElement_;
					}
					return JsonObjectPB.getDefaultInstance();
				}
			}
			/**
			 * <code>.metro.protobuf.JsonObjectPB jsonObject = 1;</code>
			 */
			private SingleFieldBuilderV3<
					JsonObjectPB, JsonObjectPB.Builder, JsonObjectPBOrBuilder>
			getJsonObjectFieldBuilder() {
				// Seeds the new field builder with the current object if object is the active
				// member, otherwise with the default instance, so a previously active array,
				// primitive or null is discarded.
				if (jsonObjectBuilder_ == null) {
					if (!(theElementCase_ == 1)) {
						theElement_ = JsonObjectPB.getDefaultInstance();
					}
					// getParentForChildren lets the child notify this builder of edits, and
					// isClean tells it whether this builder already has unreported changes.
					jsonObjectBuilder_ = new SingleFieldBuilderV3<
							JsonObjectPB, JsonObjectPB.Builder, JsonObjectPBOrBuilder>(
							(JsonObjectPB) theElement_,
							getParentForChildren(),
							isClean());
					// The field builder now holds the value, so theElement_ is cleared to keep a
					// single copy.
					theElement_ = null;
				}
				// Asking for the field builder alone makes object the active member, even if
				// nothing is then set on it.
				theElementCase_ = 1;
				onChanged();
				return jsonObjectBuilder_;
			}

			/**
			 * Lazily created owner of the array value; once present, theElement_ stays null for
			 * the array member.
			 */
			private SingleFieldBuilderV3<
					JsonArrayPB, JsonArrayPB.Builder, JsonArrayPBOrBuilder> jsonArrayBuilder_;
			/**
			 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
			 * @return Whether the jsonArray field is set.
			 */
			@Override
			public boolean hasJsonArray() {
				// Reports the discriminator only.
				return theElementCase_ == 2;
			}
			/**
			 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
			 * @return The jsonArray.
			 */
			@Override
			public JsonArrayPB getJsonArray() {
				// Reads theElement_ before a field builder exists and the field builder
				// afterwards.
				if (jsonArrayBuilder_ == null) {
					if (theElementCase_ == 2) {
						return (JsonArrayPB) theElement_;
					}
					return JsonArrayPB.getDefaultInstance();
				} else {
					if (theElementCase_ == 2) {
						return jsonArrayBuilder_.getMessage();
					}
					return JsonArrayPB.getDefaultInstance();
				}
			}
			/**
			 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
			 */
			public Builder setJsonArray(JsonArrayPB value) {
				// The explicit null check applies only on the plain-value path; the field-builder
				// path goes through setMessage.
				if (jsonArrayBuilder_ == null) {
					if (value == null) {
						throw new NullPointerException();
					}
					theElement_ = value;
					onChanged();
				} else {
					jsonArrayBuilder_.setMessage(value);
				}
				// The array becomes the active member whatever was set before.
				theElementCase_ = 2;
				return this;
			}
			/**
			 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
			 */
			public Builder setJsonArray(
					JsonArrayPB.Builder builderForValue) {
				if (jsonArrayBuilder_ == null) {
					// Builds the supplied builder immediately; it is not linked afterwards.
					theElement_ = builderForValue.build();
					onChanged();
				} else {
					jsonArrayBuilder_.setMessage(builderForValue.build());
				}
				theElementCase_ = 2;
				return this;
			}
			/**
			 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
			 */
			public Builder mergeJsonArray(JsonArrayPB value) {
				// Merges into a non-default current array when array is active; otherwise the
				// given value replaces the member.
				if (jsonArrayBuilder_ == null) {
					if (theElementCase_ == 2 &&
							theElement_ != JsonArrayPB.getDefaultInstance()) {
						theElement_ = JsonArrayPB.newBuilder((JsonArrayPB) theElement_)
								.mergeFrom(value).buildPartial();
					} else {
						theElement_ = value;
					}
					onChanged();
				} else {
					// With a field builder, merge in place if array is active, else overwrite.
					if (theElementCase_ == 2) {
						jsonArrayBuilder_.mergeFrom(value);
					} else {
						jsonArrayBuilder_.setMessage(value);
					}
				}
				theElementCase_ = 2;
				return this;
			}
			/**
			 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
			 */
			public Builder clearJsonArray() {
				// Acts on the discriminator only when array is active; an existing field builder
				// is cleared in every case.
				if (jsonArrayBuilder_ == null) {
					if (theElementCase_ == 2) {
						theElementCase_ = 0;
						theElement_ = null;
						onChanged();
					}
				} else {
					if (theElementCase_ == 2) {
						theElementCase_ = 0;
						theElement_ = null;
					}
					jsonArrayBuilder_.clear();
				}
				return this;
			}
			/**
			 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
			 */
			public JsonArrayPB.Builder getJsonArrayBuilder() {
				// Activates the array member and returns its editable child builder.
				return getJsonArrayFieldBuilder().getBuilder();
			}
			/**
			 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
			 */
			@Override
			public JsonArrayPBOrBuilder getJsonArrayOrBuilder() {
				// Prefers the live child builder view when one exists.
				if ((theElementCase_ == 2) && (jsonArrayBuilder_ != null)) {
					return jsonArrayBuilder_.getMessageOrBuilder();
				} else {
					if (theElementCase_ == 2) {
						return (JsonArrayPB) theElement_;
					}
					return JsonArrayPB.getDefaultInstance();
				}
			}
			/**
			 * <code>.metro.protobuf.JsonArrayPB jsonArray = 2;</code>
			 */
			private SingleFieldBuilderV3<
					JsonArrayPB, JsonArrayPB.Builder, JsonArrayPBOrBuilder>
			getJsonArrayFieldBuilder() {
				// Seeds from the current array if active, else from the default, dropping any
				// other member.
				if (jsonArrayBuilder_ == null) {
					if (!(theElementCase_ == 2)) {
						theElement_ = JsonArrayPB.getDefaultInstance();
					}
					jsonArrayBuilder_ = new SingleFieldBuilderV3<
							JsonArrayPB, JsonArrayPB.Builder, JsonArrayPBOrBuilder>(
							(JsonArrayPB) theElement_,
							getParentForChildren(),
							isClean());
					// The field builder now owns the array, so the plain slot is emptied.
					theElement_ = null;
				}
				// Requesting the field builder switches the oneof to array.
				theElementCase_ = 2;
				onChanged();
				return jsonArrayBuilder_;
			}

			/**
			 * Lazily created owner of the primitive value while that member is active.
			 */
			private SingleFieldBuilderV3<
					JsonPrimitivePB, JsonPrimitivePB.Builder, JsonPrimitivePBOrBuilder> jsonPrimitiveBuilder_;
			/**
			 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
			 * @return Whether the jsonPrimitive field is set.
			 */
			@Override
			public boolean hasJsonPrimitive() {
				// True only while primitive is the active member.
				return theElementCase_ == 3;
			}
			/**
			 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
			 * @return The jsonPrimitive.
			 */
			@Override
			public JsonPrimitivePB getJsonPrimitive() {
				// Reads the plain slot or the field builder, depending on which one currently owns
				// the value.
				if (jsonPrimitiveBuilder_ == null) {
					if (theElementCase_ == 3) {
						return (JsonPrimitivePB) theElement_;
					}
					return JsonPrimitivePB.getDefaultInstance();
				} else {
					if (theElementCase_ == 3) {
						return jsonPrimitiveBuilder_.getMessage();
					}
					return JsonPrimitivePB.getDefaultInstance();
				}
			}
			/**
			 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
			 */
			public Builder setJsonPrimitive(JsonPrimitivePB value) {
				// Rejects null on the plain-value path before storing.
				if (jsonPrimitiveBuilder_ == null) {
					if (value == null) {
						throw new NullPointerException();
					}
					theElement_ = value;
					onChanged();
				} else {
					jsonPrimitiveBuilder_.setMessage(value);
				}
				// The primitive becomes the active member.
				theElementCase_ = 3;
				return this;
			}
			/**
			 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
			 */
			public Builder setJsonPrimitive(
					JsonPrimitivePB.Builder builderForValue) {
				if (jsonPrimitiveBuilder_ == null) {
					// Captures the builder's current content immediately.
					theElement_ = builderForValue.build();
					onChanged();
				} else {
					jsonPrimitiveBuilder_.setMessage(builderForValue.build());
				}
				theElementCase_ = 3;
				return this;
			}
			/**
			 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
			 */
			public Builder mergeJsonPrimitive(JsonPrimitivePB value) {
				// Merging into an active primitive lets the incoming active value member replace
				// the current one, as JsonPrimitivePB's mergeFrom does; otherwise the value
				// replaces the element member.
				if (jsonPrimitiveBuilder_ == null) {
					if (theElementCase_ == 3 &&
							theElement_ != JsonPrimitivePB.getDefaultInstance()) {
						theElement_ = JsonPrimitivePB.newBuilder((JsonPrimitivePB) theElement_)
								.mergeFrom(value).buildPartial();
					} else {
						theElement_ = value;
					}
					onChanged();
				} else {
					// With a field builder, merge in place when active, else overwrite.
					if (theElementCase_ == 3) {
						jsonPrimitiveBuilder_.mergeFrom(value);
					} else {
						jsonPrimitiveBuilder_.setMessage(value);
					}
				}
				theElementCase_ = 3;
				return this;
			}
			/**
			 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
			 */
			public Builder clearJsonPrimitive() {
				// The field builder, if present, is cleared whether or not primitive was active.
				if (jsonPrimitiveBuilder_ == null) {
					if (theElementCase_ == 3) {
						theElementCase_ = 0;
						theElement_ = null;
						onChanged();
					}
				} else {
					if (theElementCase_ == 3) {
						theElementCase_ = 0;
						theElement_ = null;
					}
					jsonPrimitiveBuilder_.clear();
				}
				return this;
			}
			/**
			 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
			 */
			public JsonPrimitivePB.Builder getJsonPrimitiveBuilder() {
				// Activates the primitive member and exposes its child builder.
				return getJsonPrimitiveFieldBuilder().getBuilder();
			}
			/**
			 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
			 */
			@Override
			public JsonPrimitivePBOrBuilder getJsonPrimitiveOrBuilder() {
				// Returns the live child builder view when one exists.
				if ((theElementCase_ == 3) && (jsonPrimitiveBuilder_ != null)) {
					return jsonPrimitiveBuilder_.getMessageOrBuilder();
				} else {
					if (theElementCase_ == 3) {
						return (JsonPrimitivePB) theElement_;
					}
					return JsonPrimitivePB.getDefaultInstance();
				}
			}
			/**
			 * <code>.metro.protobuf.JsonPrimitivePB jsonPrimitive = 3;</code>
			 */
			private SingleFieldBuilderV3<
					JsonPrimitivePB, JsonPrimitivePB.Builder, JsonPrimitivePBOrBuilder>
			getJsonPrimitiveFieldBuilder() {
				// Seeds from the active primitive or from the default, discarding any other
				// member.
				if (jsonPrimitiveBuilder_ == null) {
					if (!(theElementCase_ == 3)) {
						theElement_ = JsonPrimitivePB.getDefaultInstance();
					}
					jsonPrimitiveBuilder_ = new SingleFieldBuilderV3<
							JsonPrimitivePB, JsonPrimitivePB.Builder, JsonPrimitivePBOrBuilder>(
							(JsonPrimitivePB) theElement_,
							getParentForChildren(),
							isClean());
					// The plain slot is emptied once the field builder takes ownership.
					theElement_ = null;
				}
				// Requesting the field builder makes primitive the active member.
				theElementCase_ = 3;
				onChanged();
				return jsonPrimitiveBuilder_;
			}

			/**
			 * <code>bool JsonNull = 4;</code>
			 * @return Whether the jsonNull field is set.
			 */
			@Override
			public boolean hasJsonNull() {
				// True while null is the active member, regardless of the stored flag.
				return theElementCase_ == 4;
			}
			/**
			 * <code>bool JsonNull = 4;</code>
			 * @return The jsonNull.
			 */
			@Override
			public boolean getJsonNull() {
				// Case 4 always pairs with a Boolean in theElement_.
				if (theElementCase_ == 4) {
					return (Boolean) theElement_;
				}
				return false;
			}
			/**
			 * <code>bool JsonNull = 4;</code>
			 * @param value The jsonNull to set.
			 * @return This builder for chaining.
			 */
			public Builder setJsonNull(boolean value) {

				// Selecting null replaces any plain value of the previously active member; nested
				// field builders are left as they are.
				theElementCase_ = 4;
				theElement_ = value;
				onChanged();
				return this;
			}
			/**
			 * <code>bool JsonNull = 4;</code>
			 * @return This builder for chaining.
			 */
			public Builder clearJsonNull() {
				// Only clears when null is the active member.
				if (theElementCase_ == 4) {
					theElementCase_ = 0;
					theElement_ = null;
					onChanged();
				}
				return this;
			}
			@Override
			public final Builder setUnknownFields(
					final UnknownFieldSet unknownFields) {
				// Unknown-field replacement and merging forward unchanged to the superclass.
				return super.setUnknownFields(unknownFields);
			}

			@Override
			public final Builder mergeUnknownFields(
					final UnknownFieldSet unknownFields) {
				return super.mergeUnknownFields(unknownFields);
			}


			// @@protoc_insertion_point(builder_scope:metro.protobuf.JsonElementPB)
		}

		// @@protoc_insertion_point(class_scope:metro.protobuf.JsonElementPB)
		private static final JsonElementPB DEFAULT_INSTANCE;
		static {
			// Shared empty element, returned by newBuilder's starting point and compared by
			// identity in merges.
			DEFAULT_INSTANCE = new JsonElementPB();
		}

		public static JsonElementPB getDefaultInstance() {
			return DEFAULT_INSTANCE;
		}

		private static final Parser<JsonElementPB>
				PARSER = new AbstractParser<JsonElementPB>() {
			@Override
			public JsonElementPB parsePartialFrom(
					CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
					throws InvalidProtocolBufferException {
				// A fresh builder per parse keeps the shared parser stateless across threads and
				// calls.
				Builder builder = newBuilder();
				try {
					builder.mergeFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					// The partially decoded tree is attached so callers can inspect what was read
					// before the error.
					throw e.setUnfinishedMessage(builder.buildPartial());
				} catch (UninitializedMessageException e) {
					throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
				} catch (IOException e) {
					throw new InvalidProtocolBufferException(e)
							.setUnfinishedMessage(builder.buildPartial());
				}
				// AbstractParser's parseFrom performs the initialization check on this result.
				return builder.buildPartial();
			}
		};

		public static Parser<JsonElementPB> parser() {
			return PARSER;
		}

		@Override
		public Parser<JsonElementPB> getParserForType() {
			return PARSER;
		}

		@Override
		public JsonElementPB getDefaultInstanceForType() {
			return DEFAULT_INSTANCE;
		}

	}

	/**
	 * Descriptor and reflective accessor table for each message type, assigned once by the static
	 * initializer below and read by each nested type's getDescriptor and
	 * internalGetFieldAccessorTable.
	 */
	private static final Descriptors.Descriptor
			internal_static_metro_protobuf_JsonObjectPB_descriptor;
	private static final
	GeneratedMessageV3.FieldAccessorTable internal_static_metro_protobuf_JsonObjectPB_fieldAccessorTable;
	private static final Descriptors.Descriptor
			internal_static_metro_protobuf_JsonArrayPB_descriptor;
	private static final
	GeneratedMessageV3.FieldAccessorTable internal_static_metro_protobuf_JsonArrayPB_fieldAccessorTable;
	private static final Descriptors.Descriptor
			internal_static_metro_protobuf_JsonPrimitivePB_descriptor;
	private static final
	GeneratedMessageV3.FieldAccessorTable internal_static_metro_protobuf_JsonPrimitivePB_fieldAccessorTable;
	private static final Descriptors.Descriptor
			internal_static_metro_protobuf_JsonElementPB_descriptor;
	private static final
	GeneratedMessageV3.FieldAccessorTable internal_static_metro_protobuf_JsonElementPB_fieldAccessorTable;
	/**
	 * File descriptor for the whole schema; not final, but assigned only in the static
	 * initializer.
	 */
	private static Descriptors.FileDescriptor
			descriptor;
	static {
		// Serialized description of the schema, held as string literals in a one-element array; it
		// is parsed by the descriptor library rather than read by this code.
		String[] descriptorData = {
				"\n\031metro/protobuf/json.proto\022\016metro.proto" +
						"buf\" \n\014JsonObjectPB\022\020\n\010asString\030\001 \001(\t\"" +
						"\037\n\013JsonArrayPB\022\020\n\010asString\030\001 \001(\t\"a\n\017Jso" +
						"nPrimitivePB\022\020\n\006string\030\001 \001(\tH\000\022\021\n\007boole" +
						"an\030\002 \001(\010H\000\022\016\n\004long\030\003 \001(\022H\000\022\020\n\006double\030\004 " +
						"\001(\001H\000B\007\n\005value\"\321\001\n\rJsonElementPB\0222\n\njson" +
						"Object\030\001 \001(\0132\034.metro.protobuf.JsonObject" +
						"PBH\000\0220\n\tjsonArray\030\002 \001(\0132\033.metro.protobu" +
						"f.JsonArrayPBH\000\0228\n\rjsonPrimitive\030\003 \001(\0132" +
						"\037.metro.protobuf.JsonPrimitivePBH\000\022\022\n\010Js" +
						"onNull\030\004 \001(\010H\000B\014\n\ntheElementB:\n-com.indu" +
						"ctiveautomation.metro.protocolbuffersB\tJ" +
						"sonProtob\006proto3"
		};
		// Builds the file descriptor from the serialized data with no dependency files, as the
		// empty array shows.
		descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
				new Descriptors.FileDescriptor[] {
				});
		// Message types are taken by position, so indexes 0 to 3 must follow the order of messages
		// in the serialized data: object, array, primitive, element.
		internal_static_metro_protobuf_JsonObjectPB_descriptor =
				getDescriptor().getMessageTypes().get(0);
		// Accessor names are the camel-cased field names used to find the getX and setX methods by
		// reflection.
		internal_static_metro_protobuf_JsonObjectPB_fieldAccessorTable = new
				GeneratedMessageV3.FieldAccessorTable(
				internal_static_metro_protobuf_JsonObjectPB_descriptor,
				new String[] { "AsString", });
		internal_static_metro_protobuf_JsonArrayPB_descriptor =
				getDescriptor().getMessageTypes().get(1);
		internal_static_metro_protobuf_JsonArrayPB_fieldAccessorTable = new
				GeneratedMessageV3.FieldAccessorTable(
				internal_static_metro_protobuf_JsonArrayPB_descriptor,
				new String[] { "AsString", });
		internal_static_metro_protobuf_JsonPrimitivePB_descriptor =
				getDescriptor().getMessageTypes().get(2);
		// After the four members, "Value" names the oneof itself, which maps to getValueCase and
		// clearValue.
		internal_static_metro_protobuf_JsonPrimitivePB_fieldAccessorTable = new
				GeneratedMessageV3.FieldAccessorTable(
				internal_static_metro_protobuf_JsonPrimitivePB_descriptor,
				new String[] { "String", "Boolean", "Long", "Double", "Value", });
		internal_static_metro_protobuf_JsonElementPB_descriptor =
				getDescriptor().getMessageTypes().get(3);
		// "TheElement" is the oneof name, matching getTheElementCase and clearTheElement.
		internal_static_metro_protobuf_JsonElementPB_fieldAccessorTable = new
				GeneratedMessageV3.FieldAccessorTable(
				internal_static_metro_protobuf_JsonElementPB_descriptor,
				new String[] { "JsonObject", "JsonArray", "JsonPrimitive", "JsonNull", "TheElement", });
	}

	/**
	 * Entry point for reflection over the whole schema; each nested getDescriptor hands out one of
	 * its message types.
	 */
	public static Descriptors.FileDescriptor
	getDescriptor() {
		return descriptor;
	}

	// @@protoc_insertion_point(outer_class_scope)
}
