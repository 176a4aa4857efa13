/*
 * Defines four immutable wire messages, a Builder for each, and the static descriptor setup that
 * lets the protobuf runtime reflect over them. FileStreamAwarePB holds at most one of the other
 * three messages in a single shared slot, and an int case number records which one is active.
 * SimpleStreamAwarePB carries two strings and an int32. FileStreamInvocationPB and
 * PartialFileStreamInvocationPB carry strings, integers and an optional nested ServiceInvocationPB
 * from a sibling class. A Builder is filled by setters or by the tag-reading mergeFrom loop that
 * PARSER drives, then frozen by buildPartial; the frozen message caches its serialized size and
 * hash.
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
import com.garvozo.metro.protocolbuffers.ServiceInvocationProto.ServiceInvocationPB;
import com.garvozo.metro.protocolbuffers.ServiceInvocationProto.ServiceInvocationPBOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Outer holder for the nested message types and the file-level descriptor. Nested types read this
 * class's static fields in getDescriptor and internalGetFieldAccessorTable, so their first use
 * triggers the static initializer at the bottom, which must complete before reflection over any of
 * the messages works.
 */
public final class FileStreamAwareProto {
    /**
     * Private so the holder is never instantiated; every member is static.
     */
    private FileStreamAwareProto() {
    }

    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        // ExtensionRegistry extends ExtensionRegistryLite, so the explicit cast selects the other
        // overload instead of calling this one again.
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    /**
     * Read-side view shared by FileStreamAwarePB and its Builder, so callers can inspect a
     * finished message or a builder in progress the same way. Of the three has methods, only the
     * one whose field number equals the current case number can return true at a given moment.
     */
    public interface FileStreamAwarePBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:metro.protobuf.FileStreamAwarePB)
            MessageOrBuilder {

        /**
         * <pre>
         * represents normal SimpleStreamAware file stream
         * </pre>
         *
         * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
         * @return Whether the simpleStreamAwarePB field is set.
         */
        boolean hasSimpleStreamAwarePB();
        /**
         * <pre>
         * represents normal SimpleStreamAware file stream
         * </pre>
         *
         * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
         * @return The simpleStreamAwarePB.
         */
        SimpleStreamAwarePB getSimpleStreamAwarePB();
        /**
         * <pre>
         * represents normal SimpleStreamAware file stream
         * </pre>
         *
         * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
         */
        SimpleStreamAwarePBOrBuilder getSimpleStreamAwarePBOrBuilder();

        /**
         * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
         * @return Whether the fileStreamInvocationPB field is set.
         */
        boolean hasFileStreamInvocationPB();
        /**
         * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
         * @return The fileStreamInvocationPB.
         */
        FileStreamInvocationPB getFileStreamInvocationPB();
        /**
         * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
         */
        FileStreamInvocationPBOrBuilder getFileStreamInvocationPBOrBuilder();

        /**
         * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
         * @return Whether the partialFileStreamInvocationPB field is set.
         */
        boolean hasPartialFileStreamInvocationPB();
        /**
         * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
         * @return The partialFileStreamInvocationPB.
         */
        PartialFileStreamInvocationPB getPartialFileStreamInvocationPB();
        /**
         * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
         */
        PartialFileStreamInvocationPBOrBuilder getPartialFileStreamInvocationPBOrBuilder();

        /**
         * Reports which of the three alternatives occupies the shared slot, or FILEHEADER_NOT_SET
         * when none does; the value is decoded from the stored case number on each call.
         */
        public FileStreamAwarePB.FileHeaderCase getFileHeaderCase();
    }
    /**
     * <pre>
     * Describes the possible preludes to a byte stream
     * </pre>
     *
     * Protobuf type {@code metro.protobuf.FileStreamAwarePB}
     */
    public  static final class FileStreamAwarePB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:metro.protobuf.FileStreamAwarePB)
            FileStreamAwarePBOrBuilder {
        /**
         * Pinned to zero so Java serialization uses a fixed version marker instead of one computed
         * from the class shape.
         */
        private static final long serialVersionUID = 0L;
        // Use FileStreamAwarePB.newBuilder() to construct.
        private FileStreamAwarePB(GeneratedMessageV3.Builder<?> builder) {
            // The superclass constructor takes the builder's unknown fields; the oneof slot is
            // still empty here and is filled afterwards by Builder.buildPartialOneofs.
            super(builder);
        }
        /**
         * Used for DEFAULT_INSTANCE and newInstance: fileHeaderCase_ stays 0 and fileHeader_ null,
         * so every has method returns false and every getter returns a default instance.
         */
        private FileStreamAwarePB() {
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // Called by the runtime when it needs a fresh empty instance of this type; the
            // parameter only limits who can call it.
            return new FileStreamAwarePB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Reads a static field of the outer class, so the first call runs that class's static
            // initializer, which builds the descriptor.
            return FileStreamAwareProto.internal_static_metro_protobuf_FileStreamAwarePB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // ensureFieldAccessorsInitialized binds the accessor names listed in the outer static
            // block to the methods of this class and its Builder on first use; later calls reuse
            // the same table.
            return FileStreamAwareProto.internal_static_metro_protobuf_FileStreamAwarePB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            FileStreamAwarePB.class, FileStreamAwarePB.Builder.class);
        }

        /**
         * Case number of the active oneof field: 0 means none, 1 to 3 match the field numbers. It
         * is the only source of truth for which cast of fileHeader_ is valid, so every getter
         * checks it before casting.
         */
        private int fileHeaderCase_ = 0;
        /**
         * Holds the active alternative as a finished message of the type named by fileHeaderCase_;
         * with case 0 it is null and never read.
         */
        private Object fileHeader_;
        /**
         * Ties each alternative to its field number; the same numbers are stored in
         * fileHeaderCase_ and written as field numbers on the wire, so 1, 2 and 3 must stay in
         * step with the FIELD_NUMBER constants below.
         */
        public enum FileHeaderCase
                implements Internal.EnumLite,
                AbstractMessageLite.InternalOneOfEnum {
            SIMPLESTREAMAWAREPB(1),
            FILESTREAMINVOCATIONPB(2),
            PARTIALFILESTREAMINVOCATIONPB(3),
            FILEHEADER_NOT_SET(0);
            private final int value;
            private FileHeaderCase(int value) {
                this.value = value;
            }
            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number.
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static FileHeaderCase valueOf(int value) {
                // Forwards to forNumber, so both methods give the same result for every input.
                return forNumber(value);
            }

            /**
             * Translates a stored case number back to the enum; for example 2 yields
             * FILESTREAMINVOCATIONPB and 0 yields FILEHEADER_NOT_SET. Numbers outside 0 to 3
             * return null rather than throwing.
             */
            public static FileHeaderCase forNumber(int value) {
                switch (value) {
                    case 1: return SIMPLESTREAMAWAREPB;
                    case 2: return FILESTREAMINVOCATIONPB;
                    case 3: return PARTIALFILESTREAMINVOCATIONPB;
                    case 0: return FILEHEADER_NOT_SET;
                    default: return null;
                }
            }
            public int getNumber() {
                return this.value;
            }
        };

        public FileHeaderCase
        getFileHeaderCase() {
            // Only the int is kept in the message, and the enum is looked up on each call.
            return FileHeaderCase.forNumber(
                    fileHeaderCase_);
        }

        /**
         * Field numbers holding oneof fileHeader in underlying data structure
         */
        public static final int SIMPLESTREAMAWAREPB_FIELD_NUMBER = 1;
        /**
         * <pre>
         * represents normal SimpleStreamAware file stream
         * </pre>
         *
         * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
         * @return Whether the simpleStreamAwarePB field is set.
         */
        @Override
        public boolean hasSimpleStreamAwarePB() {
            // Presence of this alternative is purely a case-number check, so a slot set to the
            // empty default SimpleStreamAwarePB still reports true.
            return fileHeaderCase_ == 1;
        }
        /**
         * <pre>
         * represents normal SimpleStreamAware file stream
         * </pre>
         *
         * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
         * @return The simpleStreamAwarePB.
         */
        @Override
        public SimpleStreamAwarePB getSimpleStreamAwarePB() {
            // When another alternative, or none, is active the cast is skipped and the shared
            // empty default is returned, so callers never receive null.
            if (fileHeaderCase_ == 1) {
                return (SimpleStreamAwarePB) fileHeader_;
            }
            return SimpleStreamAwarePB.getDefaultInstance();
        }
        /**
         * <pre>
         * represents normal SimpleStreamAware file stream
         * </pre>
         *
         * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
         */
        @Override
        public SimpleStreamAwarePBOrBuilder getSimpleStreamAwarePBOrBuilder() {
            // The message is immutable, so the same object doubles as its own OrBuilder view; no
            // builder is involved on this side.
            if (fileHeaderCase_ == 1) {
                return (SimpleStreamAwarePB) fileHeader_;
            }
            return SimpleStreamAwarePB.getDefaultInstance();
        }

        public static final int FILESTREAMINVOCATIONPB_FIELD_NUMBER = 2;
        /**
         * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
         * @return Whether the fileStreamInvocationPB field is set.
         */
        @Override
        public boolean hasFileStreamInvocationPB() {
            // Case 2 marks FileStreamInvocationPB as the active alternative.
            return fileHeaderCase_ == 2;
        }
        /**
         * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
         * @return The fileStreamInvocationPB.
         */
        @Override
        public FileStreamInvocationPB getFileStreamInvocationPB() {
            // A non-matching case returns FileStreamInvocationPB's default instance instead of
            // casting fileHeader_, which may hold an object of a different alternative type.
            if (fileHeaderCase_ == 2) {
                return (FileStreamInvocationPB) fileHeader_;
            }
            return FileStreamInvocationPB.getDefaultInstance();
        }
        /**
         * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
         */
        @Override
        public FileStreamInvocationPBOrBuilder getFileStreamInvocationPBOrBuilder() {
            if (fileHeaderCase_ == 2) {
                return (FileStreamInvocationPB) fileHeader_;
            }
            return FileStreamInvocationPB.getDefaultInstance();
        }

        public static final int PARTIALFILESTREAMINVOCATIONPB_FIELD_NUMBER = 3;
        /**
         * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
         * @return Whether the partialFileStreamInvocationPB field is set.
         */
        @Override
        public boolean hasPartialFileStreamInvocationPB() {
            // Case 3 marks PartialFileStreamInvocationPB as the active alternative.
            return fileHeaderCase_ == 3;
        }
        /**
         * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
         * @return The partialFileStreamInvocationPB.
         */
        @Override
        public PartialFileStreamInvocationPB getPartialFileStreamInvocationPB() {
            // Returns the stored PartialFileStreamInvocationPB only under case 3; any other case
            // yields the type's default instance.
            if (fileHeaderCase_ == 3) {
                return (PartialFileStreamInvocationPB) fileHeader_;
            }
            return PartialFileStreamInvocationPB.getDefaultInstance();
        }
        /**
         * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
         */
        @Override
        public PartialFileStreamInvocationPBOrBuilder getPartialFileStreamInvocationPBOrBuilder() {
            if (fileHeaderCase_ == 3) {
                return (PartialFileStreamInvocationPB) fileHeader_;
            }
            return PartialFileStreamInvocationPB.getDefaultInstance();
        }

        /**
         * Memo for isInitialized: -1 not yet checked, 1 initialized, 0 not. No field is required,
         * so the first call stores 1 and later calls return at the first check.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            // Reads the memo once into a local so both comparisons see the same value.
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Writes at most one alternative, because fileHeaderCase_ holds a single number; the
            // active one is written as a length-delimited nested message under its own field
            // number, followed by any unknown fields kept from parsing so they survive a round
            // trip.
            if (fileHeaderCase_ == 1) {
                output.writeMessage(1, (SimpleStreamAwarePB) fileHeader_);
            }
            if (fileHeaderCase_ == 2) {
                output.writeMessage(2, (FileStreamInvocationPB) fileHeader_);
            }
            if (fileHeaderCase_ == 3) {
                output.writeMessage(3, (PartialFileStreamInvocationPB) fileHeader_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize starts at -1 in the superclass; any other value is a cached result,
            // which stays valid because the message cannot change after building.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            // computeMessageSize counts the tag, the length prefix and the nested body; for
            // example a nested message of 5 bytes under field 1 costs 1 + 1 + 5 = 7 bytes.
            if (fileHeaderCase_ == 1) {
                size += CodedOutputStream
                        .computeMessageSize(1, (SimpleStreamAwarePB) fileHeader_);
            }
            if (fileHeaderCase_ == 2) {
                size += CodedOutputStream
                        .computeMessageSize(2, (FileStreamInvocationPB) fileHeader_);
            }
            if (fileHeaderCase_ == 3) {
                size += CodedOutputStream
                        .computeMessageSize(3, (PartialFileStreamInvocationPB) fileHeader_);
            }
            // Unknown fields are counted as well, so the result matches exactly what writeTo
            // emits.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            // Any object that is not a FileStreamAwarePB, for example a dynamic message of the
            // same type, falls back to the superclass comparison.
            if (!(obj instanceof FileStreamAwarePB)) {
                return super.equals(obj);
            }
            FileStreamAwarePB other = (FileStreamAwarePB) obj;

            // Cases are compared first, so an unset slot never equals a slot holding an empty
            // alternative; the latter still serializes as a tag byte plus a zero length byte, two
            // bytes in all.
            if (!getFileHeaderCase().equals(other.getFileHeaderCase())) return false;
            // Only the active alternative is compared; the case check above guarantees both sides
            // take the same branch.
            switch (fileHeaderCase_) {
                case 1:
                    if (!getSimpleStreamAwarePB()
                            .equals(other.getSimpleStreamAwarePB())) return false;
                    break;
                case 2:
                    if (!getFileStreamInvocationPB()
                            .equals(other.getFileStreamInvocationPB())) return false;
                    break;
                case 3:
                    if (!getPartialFileStreamInvocationPB()
                            .equals(other.getPartialFileStreamInvocationPB())) return false;
                    break;
                case 0:
                default:
            }
            // Unknown fields take part, so two messages with identical known content but different
            // unparsed extras are unequal.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // memoizedHashCode is 0 until computed; a hash that itself comes out as 0 is
            // recomputed on every call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Mixing starts from 41 and the descriptor's hash, then adds the active field number
            // with factor 37 and the alternative's own hash with factor 53, following the same
            // field choices as equals so equal messages hash alike.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // With no alternative set nothing field-specific is mixed in, so such messages differ
            // only through unknown fields.
            switch (fileHeaderCase_) {
                case 1:
                    hash = (37 * hash) + SIMPLESTREAMAWAREPB_FIELD_NUMBER;
                    hash = (53 * hash) + getSimpleStreamAwarePB().hashCode();
                    break;
                case 2:
                    hash = (37 * hash) + FILESTREAMINVOCATIONPB_FIELD_NUMBER;
                    hash = (53 * hash) + getFileStreamInvocationPB().hashCode();
                    break;
                case 3:
                    hash = (37 * hash) + PARTIALFILESTREAMINVOCATIONPB_FIELD_NUMBER;
                    hash = (53 * hash) + getPartialFileStreamInvocationPB().hashCode();
                    break;
                case 0:
                default:
            }
            // Unknown fields are folded in last with factor 29, matching their place in equals.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * The ByteBuffer, ByteString and byte-array overloads delegate to PARSER, which reads the
         * whole input as one message and reports malformed bytes as
         * InvalidProtocolBufferException.
         */
        public static FileStreamAwarePB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static FileStreamAwarePB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static FileStreamAwarePB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static FileStreamAwarePB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static FileStreamAwarePB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static FileStreamAwarePB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Stream overloads go through parseWithIOException so that a real I/O failure from the
         * stream surfaces as IOException instead of a protocol-buffer parse exception.
         */
        public static FileStreamAwarePB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static FileStreamAwarePB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix first and then exactly that many bytes, so several messages
         * written back to back can be read one at a time; the non-delimited stream overloads
         * consume the stream to its end.
         */
        public static FileStreamAwarePB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }
        public static FileStreamAwarePB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads from an existing CodedInputStream until tag 0, which marks the end of its input,
         * or an end-group tag.
         */
        public static FileStreamAwarePB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static FileStreamAwarePB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Returns an empty builder; the content of this instance is not copied.
         */
        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder() {
            // DEFAULT_INSTANCE.toBuilder takes the identity shortcut in toBuilder and yields a
            // fresh empty Builder.
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(FileStreamAwarePB prototype) {
            // Starts empty and merges the prototype, so only the prototype's active alternative
            // and unknown fields are copied.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // The default instance has nothing to copy, so the merge is skipped for it; any other
            // instance is merged into a fresh builder.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Builders created with a parent report their changes through onChanged, which lets an
            // enclosing builder invalidate the nested message it built before.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * <pre>
         * Describes the possible preludes to a byte stream
         * </pre>
         *
         * Protobuf type {@code metro.protobuf.FileStreamAwarePB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:metro.protobuf.FileStreamAwarePB)
                FileStreamAwarePBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return FileStreamAwareProto.internal_static_metro_protobuf_FileStreamAwarePB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Shares the accessor table with the message, so reflective setField and getField
                // calls on the builder resolve to the typed methods below.
                return FileStreamAwareProto.internal_static_metro_protobuf_FileStreamAwarePB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                FileStreamAwarePB.class, Builder.class);
            }

            // Construct using com.garvozo.metro.protocolbuffers.FileStreamAwareProto.FileStreamAwarePB.newBuilder()
            private Builder() {
            }

            /**
             * Parent-linked builder used when this message is edited as a nested field inside
             * another builder.
             */
            private Builder(
                    BuilderParent parent) {
                super(parent);
            }
            @Override
            public Builder clear() {
                // super.clear drops unknown fields; then each alternative's field builder, if it
                // was ever created, is cleared, and the shared slot is reset to case 0 with no
                // value.
                super.clear();
                bitField0_ = 0;
                if (simpleStreamAwarePBBuilder_ != null) {
                    simpleStreamAwarePBBuilder_.clear();
                }
                if (fileStreamInvocationPBBuilder_ != null) {
                    fileStreamInvocationPBBuilder_.clear();
                }
                if (partialFileStreamInvocationPBBuilder_ != null) {
                    partialFileStreamInvocationPBBuilder_.clear();
                }
                fileHeaderCase_ = 0;
                fileHeader_ = null;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return FileStreamAwareProto.internal_static_metro_protobuf_FileStreamAwarePB_descriptor;
            }

            @Override
            public FileStreamAwarePB getDefaultInstanceForType() {
                return FileStreamAwarePB.getDefaultInstance();
            }

            @Override
            public FileStreamAwarePB build() {
                // build differs from buildPartial only in the initialization check, which always
                // passes for this message because no field is required.
                FileStreamAwarePB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public FileStreamAwarePB buildPartial() {
                // The new message receives the builder's unknown fields in its constructor; the
                // oneof slot is copied by the call below.
                FileStreamAwarePB result = new FileStreamAwarePB(this);
                if (bitField0_ != 0) { buildPartial0(result); }
                // Oneof fields are copied unconditionally, because their presence is recorded in
                // fileHeaderCase_ rather than in a bit mask.
                buildPartialOneofs(result);
                // onBuilt marks this builder clean for its parent, so the next edit notifies the
                // parent again.
                onBuilt();
                return result;
            }

            private void buildPartial0(FileStreamAwarePB result) {
                int from_bitField0_ = bitField0_;
            }

            private void buildPartialOneofs(FileStreamAwarePB result) {
                // Copies the raw case and object first; that is already the final result when the
                // active alternative was set as a plain message.
                result.fileHeaderCase_ = fileHeaderCase_;
                result.fileHeader_ = this.fileHeader_;
                // If the active alternative was edited through a field builder, fileHeader_ is
                // null and the field builder holds the content, so the message is built from it.
                // For example after getSimpleStreamAwarePBBuilder().setFilePath("x") the case is 1
                // and the result's slot receives the SimpleStreamAwarePB built from that field
                // builder.
                if (fileHeaderCase_ == 1 &&
                        simpleStreamAwarePBBuilder_ != null) {
                    result.fileHeader_ = simpleStreamAwarePBBuilder_.build();
                }
                // Field builders for inactive cases are skipped even if they still hold content,
                // because each check also requires the matching case number.
                if (fileHeaderCase_ == 2 &&
                        fileStreamInvocationPBBuilder_ != null) {
                    result.fileHeader_ = fileStreamInvocationPBBuilder_.build();
                }
                if (fileHeaderCase_ == 3 &&
                        partialFileStreamInvocationPBBuilder_ != null) {
                    result.fileHeader_ = partialFileStreamInvocationPBBuilder_.build();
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
                // These overrides only narrow the return type to Builder, so reflective calls can
                // be chained without casts; behavior is the superclass's.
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
                // A FileStreamAwarePB is merged through the typed method below; any other Message
                // takes the reflective path in the superclass.
                if (other instanceof FileStreamAwarePB) {
                    return mergeFrom((FileStreamAwarePB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(FileStreamAwarePB other) {
                // Merging the shared default instance changes nothing, so it is detected by
                // identity and skipped.
                if (other == FileStreamAwarePB.getDefaultInstance()) return this;
                // Only the other message's active alternative is merged. If this builder currently
                // holds a different alternative, the merge methods replace it instead of combining
                // the two, and the case switches to the other's.
                switch (other.getFileHeaderCase()) {
                    case SIMPLESTREAMAWAREPB: {
                        mergeSimpleStreamAwarePB(other.getSimpleStreamAwarePB());
                        break;
                    }
                    case FILESTREAMINVOCATIONPB: {
                        mergeFileStreamInvocationPB(other.getFileStreamInvocationPB());
                        break;
                    }
                    case PARTIALFILESTREAMINVOCATIONPB: {
                        mergePartialFileStreamInvocationPB(other.getPartialFileStreamInvocationPB());
                        break;
                    }
                    case FILEHEADER_NOT_SET: {
                        break;
                    }
                }
                // Unknown fields from both sides are combined rather than replaced.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No field is required, so a builder is always complete.
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A null registry is rejected before any bytes are consumed.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Each tag packs field number and wire type as number * 8 + type: 10 is
                        // field 1 length-delimited, 18 is field 2 and 26 is field 3, both
                        // length-delimited, and 0 means the input is exhausted.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // readMessage merges the bytes into the field builder's nested
                                // builder. getSimpleStreamAwarePBFieldBuilder already switches the
                                // case to 1, so a repeated field 1 on the wire merges into the
                                // earlier value, while a later field 2 or 3 moves the slot to that
                                // alternative.
                                input.readMessage(
                                        getSimpleStreamAwarePBFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                fileHeaderCase_ = 1;
                                break;
                            } // case 10
                            case 18: {
                                // Same parsing path for field 2: the nested builder is obtained,
                                // which sets the case to 2, and the message bytes are merged into
                                // it.
                                input.readMessage(
                                        getFileStreamInvocationPBFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                fileHeaderCase_ = 2;
                                break;
                            } // case 18
                            case 26: {
                                // Field 3 is parsed the same way; whichever alternative appears
                                // last on the wire is the active one when parsing ends.
                                input.readMessage(
                                        getPartialFileStreamInvocationPBFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                fileHeaderCase_ = 3;
                                break;
                            } // case 26
                            default: {
                                // parseUnknownField keeps fields with unrecognized numbers in the
                                // unknown set and returns false only for an end-group tag, which
                                // ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // unwrapIOException rethrows the original IOException when the exception was
                    // only wrapping one, so stream failures keep their type.
                    throw e.unwrapIOException();
                } finally {
                    // Runs on success and on failure, so a parent builder learns that content
                    // changed even when parsing stops partway.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Builder-side copy of the case number; setters, merges, clears and field-builder
             * access all rewrite it, and buildPartialOneofs copies it into the result.
             */
            private int fileHeaderCase_ = 0;
            /**
             * Holds the active alternative as a plain message only while no field builder has
             * taken over that alternative; after a takeover this is null and the field builder
             * owns the content.
             */
            private Object fileHeader_;
            public FileHeaderCase
            getFileHeaderCase() {
                return FileHeaderCase.forNumber(
                        fileHeaderCase_);
            }

            /**
             * Resets the slot to case 0 but leaves any field builders in place; their content is
             * ignored by buildPartialOneofs while the case does not match.
             */
            public Builder clearFileHeader() {
                fileHeaderCase_ = 0;
                fileHeader_ = null;
                onChanged();
                return this;
            }

            private int bitField0_;

            /**
             * Created lazily by getSimpleStreamAwarePBFieldBuilder; once present, setters and
             * merges for field 1 go through it instead of fileHeader_.
             */
            private SingleFieldBuilderV3<
                    SimpleStreamAwarePB, SimpleStreamAwarePB.Builder, SimpleStreamAwarePBOrBuilder> simpleStreamAwarePBBuilder_;
            /**
             * <pre>
             * represents normal SimpleStreamAware file stream
             * </pre>
             *
             * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
             * @return Whether the simpleStreamAwarePB field is set.
             */
            @Override
            public boolean hasSimpleStreamAwarePB() {
                // True only while field 1 is the active alternative; switching to field 2 or 3
                // makes it false without clearing anything.
                return fileHeaderCase_ == 1;
            }
            /**
             * <pre>
             * represents normal SimpleStreamAware file stream
             * </pre>
             *
             * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
             * @return The simpleStreamAwarePB.
             */
            @Override
            public SimpleStreamAwarePB getSimpleStreamAwarePB() {
                // Reads from whichever holder owns the value: fileHeader_ before a field builder
                // exists and the field builder afterwards. A non-matching case returns the default
                // in both branches.
                if (simpleStreamAwarePBBuilder_ == null) {
                    if (fileHeaderCase_ == 1) {
                        return (SimpleStreamAwarePB) fileHeader_;
                    }
                    return SimpleStreamAwarePB.getDefaultInstance();
                } else {
                    if (fileHeaderCase_ == 1) {
                        return simpleStreamAwarePBBuilder_.getMessage();
                    }
                    return SimpleStreamAwarePB.getDefaultInstance();
                }
            }
            /**
             * <pre>
             * represents normal SimpleStreamAware file stream
             * </pre>
             *
             * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
             */
            public Builder setSimpleStreamAwarePB(SimpleStreamAwarePB value) {
                // Null is rejected explicitly on the plain path, before the slot is overwritten.
                if (simpleStreamAwarePBBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    fileHeader_ = value;
                    onChanged();
                } else {
                    simpleStreamAwarePBBuilder_.setMessage(value);
                }
                // Setting any alternative switches the case, which drops the previous
                // alternative's value from the next built message.
                fileHeaderCase_ = 1;
                return this;
            }
            /**
             * <pre>
             * represents normal SimpleStreamAware file stream
             * </pre>
             *
             * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
             */
            public Builder setSimpleStreamAwarePB(
                    SimpleStreamAwarePB.Builder builderForValue) {
                if (simpleStreamAwarePBBuilder_ == null) {
                    // The given builder is built immediately, so later edits to that builder do
                    // not reach this message.
                    fileHeader_ = builderForValue.build();
                    onChanged();
                } else {
                    simpleStreamAwarePBBuilder_.setMessage(builderForValue.build());
                }
                fileHeaderCase_ = 1;
                return this;
            }
            /**
             * <pre>
             * represents normal SimpleStreamAware file stream
             * </pre>
             *
             * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
             */
            public Builder mergeSimpleStreamAwarePB(SimpleStreamAwarePB value) {
                if (simpleStreamAwarePBBuilder_ == null) {
                    // An existing non-default field 1 is combined with the value through a copy;
                    // for example existing filePath "a" merged with a value carrying only
                    // downloadId 5 gives filePath "a" and downloadId 5. Otherwise, including when
                    // another alternative was active, the value simply takes the slot.
                    if (fileHeaderCase_ == 1 &&
                            fileHeader_ != SimpleStreamAwarePB.getDefaultInstance()) {
                        fileHeader_ = SimpleStreamAwarePB.newBuilder((SimpleStreamAwarePB) fileHeader_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        fileHeader_ = value;
                    }
                    onChanged();
                } else {
                    // With a field builder present, an active case merges into it while an
                    // inactive one has its content replaced by the value.
                    if (fileHeaderCase_ == 1) {
                        simpleStreamAwarePBBuilder_.mergeFrom(value);
                    } else {
                        simpleStreamAwarePBBuilder_.setMessage(value);
                    }
                }
                fileHeaderCase_ = 1;
                return this;
            }
            /**
             * <pre>
             * represents normal SimpleStreamAware file stream
             * </pre>
             *
             * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
             */
            public Builder clearSimpleStreamAwarePB() {
                // Without a field builder this acts only when field 1 is active. With one, the
                // slot is reset only when field 1 was active, but the field builder itself is
                // cleared in every case.
                if (simpleStreamAwarePBBuilder_ == null) {
                    if (fileHeaderCase_ == 1) {
                        fileHeaderCase_ = 0;
                        fileHeader_ = null;
                        onChanged();
                    }
                } else {
                    if (fileHeaderCase_ == 1) {
                        fileHeaderCase_ = 0;
                        fileHeader_ = null;
                    }
                    simpleStreamAwarePBBuilder_.clear();
                }
                return this;
            }
            /**
             * <pre>
             * represents normal SimpleStreamAware file stream
             * </pre>
             *
             * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
             */
            public SimpleStreamAwarePB.Builder getSimpleStreamAwarePBBuilder() {
                // Returns a live nested builder and makes field 1 the active alternative as a side
                // effect, even if another alternative was set before.
                return getSimpleStreamAwarePBFieldBuilder().getBuilder();
            }
            /**
             * <pre>
             * represents normal SimpleStreamAware file stream
             * </pre>
             *
             * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
             */
            @Override
            public SimpleStreamAwarePBOrBuilder getSimpleStreamAwarePBOrBuilder() {
                // Prefers the field builder's view when one exists for the active case, so callers
                // see edits that have not yet been built.
                if ((fileHeaderCase_ == 1) && (simpleStreamAwarePBBuilder_ != null)) {
                    return simpleStreamAwarePBBuilder_.getMessageOrBuilder();
                } else {
                    if (fileHeaderCase_ == 1) {
                        return (SimpleStreamAwarePB) fileHeader_;
                    }
                    return SimpleStreamAwarePB.getDefaultInstance();
                }
            }
            /**
             * <pre>
             * represents normal SimpleStreamAware file stream
             * </pre>
             *
             * <code>.metro.protobuf.SimpleStreamAwarePB simpleStreamAwarePB = 1;</code>
             */
            private SingleFieldBuilderV3<
                    SimpleStreamAwarePB, SimpleStreamAwarePB.Builder, SimpleStreamAwarePBOrBuilder>
            getSimpleStreamAwarePBFieldBuilder() {
                // On first use the field builder is seeded with the current value, or with the
                // default when another case was active; fileHeader_ is then set to null because
                // the field builder now owns the content.
                if (simpleStreamAwarePBBuilder_ == null) {
                    if (!(fileHeaderCase_ == 1)) {
                        fileHeader_ = SimpleStreamAwarePB.getDefaultInstance();
                    }
                    simpleStreamAwarePBBuilder_ = new SingleFieldBuilderV3<
                            SimpleStreamAwarePB, SimpleStreamAwarePB.Builder, SimpleStreamAwarePBOrBuilder>(
                            (SimpleStreamAwarePB) fileHeader_,
                            getParentForChildren(),
                            isClean());
                    fileHeader_ = null;
                }
                // The case is forced to 1 on every call, including when the field builder already
                // existed, and the parent is notified.
                fileHeaderCase_ = 1;
                onChanged();
                return simpleStreamAwarePBBuilder_;
            }

            /**
             * Lazily created owner of field 2's content; it follows the same takeover rule as the
             * field 1 builder.
             */
            private SingleFieldBuilderV3<
                    FileStreamInvocationPB, FileStreamInvocationPB.Builder, FileStreamInvocationPBOrBuilder> fileStreamInvocationPBBuilder_;
            /**
             * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
             * @return Whether the fileStreamInvocationPB field is set.
             */
            @Override
            public boolean hasFileStreamInvocationPB() {
                // True only while field 2 is the active alternative.
                return fileHeaderCase_ == 2;
            }
            /**
             * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
             * @return The fileStreamInvocationPB.
             */
            @Override
            public FileStreamInvocationPB getFileStreamInvocationPB() {
                // Before a field builder exists the value comes from fileHeader_, afterwards from
                // the field builder; any case other than 2 yields the default instance.
                if (fileStreamInvocationPBBuilder_ == null) {
                    if (fileHeaderCase_ == 2) {
                        return (FileStreamInvocationPB) fileHeader_;
                    }
                    return FileStreamInvocationPB.getDefaultInstance();
                } else {
                    if (fileHeaderCase_ == 2) {
                        return fileStreamInvocationPBBuilder_.getMessage();
                    }
                    return FileStreamInvocationPB.getDefaultInstance();
                }
            }
            /**
             * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
             */
            public Builder setFileStreamInvocationPB(FileStreamInvocationPB value) {
                // Null is rejected on the plain path before fileHeader_ is replaced.
                if (fileStreamInvocationPBBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    fileHeader_ = value;
                    onChanged();
                } else {
                    fileStreamInvocationPBBuilder_.setMessage(value);
                }
                // Case 2 is set after either path, so field 1 or field 3 content stops counting
                // for the built message.
                fileHeaderCase_ = 2;
                return this;
            }
            /**
             * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
             */
            public Builder setFileStreamInvocationPB(
                    FileStreamInvocationPB.Builder builderForValue) {
                if (fileStreamInvocationPBBuilder_ == null) {
                    // The argument builder is built now, so its later edits do not affect this
                    // field.
                    fileHeader_ = builderForValue.build();
                    onChanged();
                } else {
                    fileStreamInvocationPBBuilder_.setMessage(builderForValue.build());
                }
                fileHeaderCase_ = 2;
                return this;
            }
            /**
             * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
             */
            public Builder mergeFileStreamInvocationPB(FileStreamInvocationPB value) {
                if (fileStreamInvocationPBBuilder_ == null) {
                    // Existing non-default field 2 content is merged with the value through a
                    // copy; for example existing filePath "p" merged with annotationParamIdx 4
                    // keeps "p" and adds 4. Otherwise the value replaces the slot.
                    if (fileHeaderCase_ == 2 &&
                            fileHeader_ != FileStreamInvocationPB.getDefaultInstance()) {
                        fileHeader_ = FileStreamInvocationPB.newBuilder((FileStreamInvocationPB) fileHeader_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        fileHeader_ = value;
                    }
                    onChanged();
                } else {
                    // With a field builder, a matching case merges into it and a non-matching case
                    // overwrites its content.
                    if (fileHeaderCase_ == 2) {
                        fileStreamInvocationPBBuilder_.mergeFrom(value);
                    } else {
                        fileStreamInvocationPBBuilder_.setMessage(value);
                    }
                }
                fileHeaderCase_ = 2;
                return this;
            }
            /**
             * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
             */
            public Builder clearFileStreamInvocationPB() {
                // The plain path resets only when field 2 is active; the field-builder path always
                // clears the field builder and resets the slot only under case 2.
                if (fileStreamInvocationPBBuilder_ == null) {
                    if (fileHeaderCase_ == 2) {
                        fileHeaderCase_ = 0;
                        fileHeader_ = null;
                        onChanged();
                    }
                } else {
                    if (fileHeaderCase_ == 2) {
                        fileHeaderCase_ = 0;
                        fileHeader_ = null;
                    }
                    fileStreamInvocationPBBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
             */
            public FileStreamInvocationPB.Builder getFileStreamInvocationPBBuilder() {
                // Returns a live nested builder and switches the active alternative to field 2 as
                // a side effect.
                return getFileStreamInvocationPBFieldBuilder().getBuilder();
            }
            /**
             * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
             */
            @Override
            public FileStreamInvocationPBOrBuilder getFileStreamInvocationPBOrBuilder() {
                // Exposes the live field builder view only when field 2 is active and that builder
                // exists.
                if ((fileHeaderCase_ == 2) && (fileStreamInvocationPBBuilder_ != null)) {
                    return fileStreamInvocationPBBuilder_.getMessageOrBuilder();
                } else {
                    if (fileHeaderCase_ == 2) {
                        return (FileStreamInvocationPB) fileHeader_;
                    }
                    return FileStreamInvocationPB.getDefaultInstance();
                }
            }
            /**
             * <code>.metro.protobuf.FileStreamInvocationPB fileStreamInvocationPB = 2;</code>
             */
            private SingleFieldBuilderV3<
                    FileStreamInvocationPB, FileStreamInvocationPB.Builder, FileStreamInvocationPBOrBuilder>
            getFileStreamInvocationPBFieldBuilder() {
                // First use seeds the field builder with the current value, or the default if
                // field 2 was not active, then nulls fileHeader_ so the content has a single
                // owner.
                if (fileStreamInvocationPBBuilder_ == null) {
                    if (!(fileHeaderCase_ == 2)) {
                        fileHeader_ = FileStreamInvocationPB.getDefaultInstance();
                    }
                    fileStreamInvocationPBBuilder_ = new SingleFieldBuilderV3<
                            FileStreamInvocationPB, FileStreamInvocationPB.Builder, FileStreamInvocationPBOrBuilder>(
                            (FileStreamInvocationPB) fileHeader_,
                            getParentForChildren(),
                            isClean());
                    fileHeader_ = null;
                }
                // Every call makes field 2 the active alternative and notifies the parent.
                fileHeaderCase_ = 2;
                onChanged();
                return fileStreamInvocationPBBuilder_;
            }

            /**
             * Lazily created owner of field 3's content, following the same takeover rule as the
             * other two.
             */
            private SingleFieldBuilderV3<
                    PartialFileStreamInvocationPB, PartialFileStreamInvocationPB.Builder, PartialFileStreamInvocationPBOrBuilder> partialFileStreamInvocationPBBuilder_;
            /**
             * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
             * @return Whether the partialFileStreamInvocationPB field is set.
             */
            @Override
            public boolean hasPartialFileStreamInvocationPB() {
                // True only while field 3 is the active alternative.
                return fileHeaderCase_ == 3;
            }
            /**
             * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
             * @return The partialFileStreamInvocationPB.
             */
            @Override
            public PartialFileStreamInvocationPB getPartialFileStreamInvocationPB() {
                // Reads from fileHeader_ or the field builder depending on which exists; any case
                // other than 3 yields the default instance.
                if (partialFileStreamInvocationPBBuilder_ == null) {
                    if (fileHeaderCase_ == 3) {
                        return (PartialFileStreamInvocationPB) fileHeader_;
                    }
                    return PartialFileStreamInvocationPB.getDefaultInstance();
                } else {
                    if (fileHeaderCase_ == 3) {
                        return partialFileStreamInvocationPBBuilder_.getMessage();
                    }
                    return PartialFileStreamInvocationPB.getDefaultInstance();
                }
            }
            /**
             * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
             */
            public Builder setPartialFileStreamInvocationPB(PartialFileStreamInvocationPB value) {
                // Null is rejected on the plain path before the slot is overwritten.
                if (partialFileStreamInvocationPBBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    fileHeader_ = value;
                    onChanged();
                } else {
                    partialFileStreamInvocationPBBuilder_.setMessage(value);
                }
                // Switching to case 3 hides whatever field 1 or field 2 held from the built
                // message.
                fileHeaderCase_ = 3;
                return this;
            }
            /**
             * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
             */
            public Builder setPartialFileStreamInvocationPB(
                    PartialFileStreamInvocationPB.Builder builderForValue) {
                if (partialFileStreamInvocationPBBuilder_ == null) {
                    // The argument builder is built immediately, so it can be reused without
                    // affecting this field.
                    fileHeader_ = builderForValue.build();
                    onChanged();
                } else {
                    partialFileStreamInvocationPBBuilder_.setMessage(builderForValue.build());
                }
                fileHeaderCase_ = 3;
                return this;
            }
            /**
             * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
             */
            public Builder mergePartialFileStreamInvocationPB(PartialFileStreamInvocationPB value) {
                if (partialFileStreamInvocationPBBuilder_ == null) {
                    // Existing non-default field 3 content is merged with the value; for example
                    // existing startByte 100 merged with a value holding only fileUuid "u" keeps
                    // 100 and adds "u". Otherwise the value is stored as is.
                    if (fileHeaderCase_ == 3 &&
                            fileHeader_ != PartialFileStreamInvocationPB.getDefaultInstance()) {
                        fileHeader_ = PartialFileStreamInvocationPB.newBuilder((PartialFileStreamInvocationPB) fileHeader_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        fileHeader_ = value;
                    }
                    onChanged();
                } else {
                    // With a field builder, a matching case merges and a non-matching case
                    // overwrites.
                    if (fileHeaderCase_ == 3) {
                        partialFileStreamInvocationPBBuilder_.mergeFrom(value);
                    } else {
                        partialFileStreamInvocationPBBuilder_.setMessage(value);
                    }
                }
                fileHeaderCase_ = 3;
                return this;
            }
            /**
             * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
             */
            public Builder clearPartialFileStreamInvocationPB() {
                // Resets the slot only under case 3; when a field builder exists it is cleared
                // regardless of the case.
                if (partialFileStreamInvocationPBBuilder_ == null) {
                    if (fileHeaderCase_ == 3) {
                        fileHeaderCase_ = 0;
                        fileHeader_ = null;
                        onChanged();
                    }
                } else {
                    if (fileHeaderCase_ == 3) {
                        fileHeaderCase_ = 0;
                        fileHeader_ = null;
                    }
                    partialFileStreamInvocationPBBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
             */
            public PartialFileStreamInvocationPB.Builder getPartialFileStreamInvocationPBBuilder() {
                // Returns a live nested builder and forces the active alternative to field 3.
                return getPartialFileStreamInvocationPBFieldBuilder().getBuilder();
            }
            /**
             * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
             */
            @Override
            public PartialFileStreamInvocationPBOrBuilder getPartialFileStreamInvocationPBOrBuilder() {
                // Uses the field builder's view only for the active case, so edits that have not
                // yet been built are visible.
                if ((fileHeaderCase_ == 3) && (partialFileStreamInvocationPBBuilder_ != null)) {
                    return partialFileStreamInvocationPBBuilder_.getMessageOrBuilder();
                } else {
                    if (fileHeaderCase_ == 3) {
                        return (PartialFileStreamInvocationPB) fileHeader_;
                    }
                    return PartialFileStreamInvocationPB.getDefaultInstance();
                }
            }
            /**
             * <code>.metro.protobuf.PartialFileStreamInvocationPB partialFileStreamInvocationPB = 3;</code>
             */
            private SingleFieldBuilderV3<
                    PartialFileStreamInvocationPB, PartialFileStreamInvocationPB.Builder, PartialFileStreamInvocationPBOrBuilder>
            getPartialFileStreamInvocationPBFieldBuilder() {
                // First use seeds the field builder with the current value or the default, then
                // nulls fileHeader_ so only the field builder owns the content.
                if (partialFileStreamInvocationPBBuilder_ == null) {
                    if (!(fileHeaderCase_ == 3)) {
                        fileHeader_ = PartialFileStreamInvocationPB.getDefaultInstance();
                    }
                    partialFileStreamInvocationPBBuilder_ = new SingleFieldBuilderV3<
                            PartialFileStreamInvocationPB, PartialFileStreamInvocationPB.Builder, PartialFileStreamInvocationPBOrBuilder>(
                            (PartialFileStreamInvocationPB) fileHeader_,
                            getParentForChildren(),
                            isClean());
                    fileHeader_ = null;
                }
                // Every call sets the case to 3 and notifies the parent.
                fileHeaderCase_ = 3;
                onChanged();
                return partialFileStreamInvocationPBBuilder_;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Declared final and forwarding unchanged, so the base builder's unknown-field
                // handling applies as is.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:metro.protobuf.FileStreamAwarePB)
        }

        // @@protoc_insertion_point(class_scope:metro.protobuf.FileStreamAwarePB)
        private static final FileStreamAwarePB DEFAULT_INSTANCE;
        static {
            // Built once at class initialization with the no-argument constructor, so every field
            // is at its default; merges and toBuilder compare against it by identity as a
            // shortcut.
            DEFAULT_INSTANCE = new FileStreamAwarePB();
        }

        public static FileStreamAwarePB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Single shared parser; each call creates its own builder, so separate parse calls share
         * no mutable state.
         */
        private static final Parser<FileStreamAwarePB>
                PARSER = new AbstractParser<FileStreamAwarePB>() {
            @Override
            public FileStreamAwarePB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    // Parses into a fresh builder; on any failure the partly read message is
                    // attached to the exception via setUnfinishedMessage, so callers can inspect
                    // what was decoded before the error.
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // UninitializedMessageException is converted to the protocol-buffer exception
                    // type, so parse methods expose one checked failure type.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Any other IOException is wrapped with the original kept as cause, and the
                    // partial message is attached.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial skips the initialization check; the parseFrom entry points of the
                // parser apply it.
                return builder.buildPartial();
            }
        };

        /**
         * Same PARSER instance as getParserForType, for code that needs a parser without a message
         * instance.
         */
        public static Parser<FileStreamAwarePB> parser() {
            return PARSER;
        }

        @Override
        public Parser<FileStreamAwarePB> getParserForType() {
            return PARSER;
        }

        @Override
        public FileStreamAwarePB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-side view of SimpleStreamAwarePB shared with its Builder; each string is exposed both
     * as text and as its UTF-8 bytes.
     */
    public interface SimpleStreamAwarePBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:metro.protobuf.SimpleStreamAwarePB)
            MessageOrBuilder {

        /**
         * <code>string filePath = 1;</code>
         * @return The filePath.
         */
        String getFilePath();
        /**
         * <code>string filePath = 1;</code>
         * @return The bytes for filePath.
         */
        ByteString
        getFilePathBytes();

        /**
         * <code>int32 downloadId = 2;</code>
         * @return The downloadId.
         */
        int getDownloadId();

        /**
         * <code>string fileName = 3;</code>
         * @return The fileName.
         */
        String getFileName();
        /**
         * <code>string fileName = 3;</code>
         * @return The bytes for fileName.
         */
        ByteString
        getFileNameBytes();
    }
    /**
     * Protobuf type {@code metro.protobuf.SimpleStreamAwarePB}
     */
    public  static final class SimpleStreamAwarePB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:metro.protobuf.SimpleStreamAwarePB)
            SimpleStreamAwarePBOrBuilder {
        private static final long serialVersionUID = 0L;
        // Use SimpleStreamAwarePB.newBuilder() to construct.
        private SimpleStreamAwarePB(GeneratedMessageV3.Builder<?> builder) {
            // Takes unknown fields from the builder; the field initializers have already set the
            // defaults, and buildPartial0 then overwrites only the fields whose builder bit is
            // set.
            super(builder);
        }
        private SimpleStreamAwarePB() {
            // Empty strings here make the default instance return "" rather than null for both
            // names.
            filePath_ = "";
            fileName_ = "";
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // Fresh empty instance for the runtime, with both strings empty and downloadId 0.
            return new SimpleStreamAwarePB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // First access triggers the outer class's static initializer, which assigns this
            // descriptor.
            return FileStreamAwareProto.internal_static_metro_protobuf_SimpleStreamAwarePB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Accessor names FilePath, DownloadId and FileName from the outer static block are
            // bound here to this class's getters and the Builder's setters.
            return FileStreamAwareProto.internal_static_metro_protobuf_SimpleStreamAwarePB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SimpleStreamAwarePB.class, Builder.class);
        }

        public static final int FILEPATH_FIELD_NUMBER = 1;
        @SuppressWarnings("serial")
        private volatile Object filePath_ = "";
        /**
         * <code>string filePath = 1;</code>
         * @return The filePath.
         */
        @Override
        public String getFilePath() {
            // Copied to a local so the type check and the cast use the same reference even if the
            // cached form is swapped meanwhile.
            Object ref = filePath_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                // Parsed text arrives as ByteString; the first getFilePath decodes it once and
                // later calls return the cached String.
                String s = bs.toStringUtf8();
                filePath_ = s;
                return s;
            }
        }
        /**
         * <code>string filePath = 1;</code>
         * @return The bytes for filePath.
         */
        @Override
        public ByteString
        getFilePathBytes() {
            // The reverse conversion: a String is encoded once and the resulting ByteString
            // replaces it, so later byte access reuses that encoding.
            Object ref = filePath_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                filePath_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int DOWNLOADID_FIELD_NUMBER = 2;
        /**
         * An int32 whose default 0 is never written to the wire, so a received 0 and an absent
         * field read the same.
         */
        private int downloadId_ = 0;
        /**
         * <code>int32 downloadId = 2;</code>
         * @return The downloadId.
         */
        @Override
        public int getDownloadId() {
            return downloadId_;
        }

        public static final int FILENAME_FIELD_NUMBER = 3;
        @SuppressWarnings("serial")
        private volatile Object fileName_ = "";
        /**
         * <code>string fileName = 3;</code>
         * @return The fileName.
         */
        @Override
        public String getFileName() {
            Object ref = fileName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                // Decoding happens only on the first text read after parsing; later reads return
                // the cached String directly.
                String s = bs.toStringUtf8();
                fileName_ = s;
                return s;
            }
        }
        /**
         * <code>string fileName = 3;</code>
         * @return The bytes for fileName.
         */
        @Override
        public ByteString
        getFileNameBytes() {
            Object ref = fileName_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                // Replaces the cached text with its encoded bytes, which later byte reads return
                // directly.
                fileName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Same memo convention as in FileStreamAwarePB: -1 unknown, then 1 after the first call.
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
            // Empty strings and zero integers are not written at all, so a reader sees them as
            // defaults; writeString accepts either cached form of the string.
            if (!GeneratedMessageV3.isStringEmpty(filePath_)) {
                GeneratedMessageV3.writeString(output, 1, filePath_);
            }
            if (downloadId_ != 0) {
                // writeInt32 uses varint encoding; for example downloadId 300 is written as tag
                // byte 16 followed by two bytes, while a negative value takes ten bytes because it
                // is sign-extended to 64 bits.
                output.writeInt32(2, downloadId_);
            }
            if (!GeneratedMessageV3.isStringEmpty(fileName_)) {
                GeneratedMessageV3.writeString(output, 3, fileName_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            // Size mirrors writeTo field by field; for example filePath "a/b" costs 1 tag byte + 1
            // length byte + 3 = 5 bytes, and downloadId 7 costs 2 bytes.
            if (!GeneratedMessageV3.isStringEmpty(filePath_)) {
                size += GeneratedMessageV3.computeStringSize(1, filePath_);
            }
            if (downloadId_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(2, downloadId_);
            }
            if (!GeneratedMessageV3.isStringEmpty(fileName_)) {
                size += GeneratedMessageV3.computeStringSize(3, fileName_);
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
            if (!(obj instanceof SimpleStreamAwarePB)) {
                return super.equals(obj);
            }
            SimpleStreamAwarePB other = (SimpleStreamAwarePB) obj;

            // Strings are compared through the getters, which decode a ByteString first, so a
            // parsed value and a set value with the same text compare equal.
            if (!getFilePath()
                    .equals(other.getFilePath())) return false;
            if (getDownloadId()
                    != other.getDownloadId()) return false;
            if (!getFileName()
                    .equals(other.getFileName())) return false;
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // All three fields are mixed in even at their defaults, each preceded by its field
            // number, so swapping the two strings between filePath and fileName changes the hash.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + FILEPATH_FIELD_NUMBER;
            hash = (53 * hash) + getFilePath().hashCode();
            hash = (37 * hash) + DOWNLOADID_FIELD_NUMBER;
            // The int32 is added as its own value, so downloadId 7 contributes 7 after the 53
            // multiplier.
            hash = (53 * hash) + getDownloadId();
            hash = (37 * hash) + FILENAME_FIELD_NUMBER;
            hash = (53 * hash) + getFileName().hashCode();
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Same entry points as FileStreamAwarePB's, each forwarding to this type's PARSER;
         * malformed bytes surface as InvalidProtocolBufferException.
         */
        public static SimpleStreamAwarePB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static SimpleStreamAwarePB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static SimpleStreamAwarePB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static SimpleStreamAwarePB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static SimpleStreamAwarePB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static SimpleStreamAwarePB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Stream variants rethrow I/O failures as IOException via parseWithIOException.
         */
        public static SimpleStreamAwarePB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static SimpleStreamAwarePB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Length-prefixed variant: reads one varint size and then one message of exactly that
         * size.
         */
        public static SimpleStreamAwarePB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }
        public static SimpleStreamAwarePB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static SimpleStreamAwarePB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static SimpleStreamAwarePB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(SimpleStreamAwarePB prototype) {
            // Copies only the prototype's non-empty strings, non-zero downloadId and unknown
            // fields into a fresh builder.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // The default instance maps to a fresh builder without merging; any other instance is
            // merged into one.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Parent-linked builder for editing this message in place inside an enclosing builder,
            // such as FileStreamAwarePB's field builder.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code metro.protobuf.SimpleStreamAwarePB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:metro.protobuf.SimpleStreamAwarePB)
                SimpleStreamAwarePBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return FileStreamAwareProto.internal_static_metro_protobuf_SimpleStreamAwarePB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Binds the accessor names to this Builder's methods for reflective access.
                return FileStreamAwareProto.internal_static_metro_protobuf_SimpleStreamAwarePB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                SimpleStreamAwarePB.class, Builder.class);
            }

            // Construct using com.garvozo.metro.protocolbuffers.FileStreamAwareProto.SimpleStreamAwarePB.newBuilder()
            private Builder() {

            }

            private Builder(
                    BuilderParent parent) {
                // Parent link is set so onChanged propagates edits upward.
                super(parent);

            }
            @Override
            public Builder clear() {
                // Resets each field to its default and clears every presence bit, so a following
                // buildPartial copies nothing and the result has default content.
                super.clear();
                bitField0_ = 0;
                filePath_ = "";
                downloadId_ = 0;
                fileName_ = "";
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return FileStreamAwareProto.internal_static_metro_protobuf_SimpleStreamAwarePB_descriptor;
            }

            @Override
            public SimpleStreamAwarePB getDefaultInstanceForType() {
                return SimpleStreamAwarePB.getDefaultInstance();
            }

            @Override
            public SimpleStreamAwarePB build() {
                // The initialization check always passes here, so build and buildPartial return
                // the same content.
                SimpleStreamAwarePB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public SimpleStreamAwarePB buildPartial() {
                SimpleStreamAwarePB result = new SimpleStreamAwarePB(this);
                // When no bit is set the copy step is skipped and the result keeps the initializer
                // defaults.
                if (bitField0_ != 0) { buildPartial0(result); }
                onBuilt();
                return result;
            }

            private void buildPartial0(SimpleStreamAwarePB result) {
                int from_bitField0_ = bitField0_;
                // Bit 0x1 is filePath, 0x2 downloadId, 0x4 fileName; for example a builder that
                // only called setFileName has mask 0x4 and copies just fileName_, in whichever
                // String or ByteString form it holds.
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.filePath_ = filePath_;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.downloadId_ = downloadId_;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.fileName_ = fileName_;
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
                // A SimpleStreamAwarePB is merged through the typed method; other Message types
                // take the reflective superclass path.
                if (other instanceof SimpleStreamAwarePB) {
                    return mergeFrom((SimpleStreamAwarePB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(SimpleStreamAwarePB other) {
                // Identity check against the default instance skips a merge that would change
                // nothing.
                if (other == SimpleStreamAwarePB.getDefaultInstance()) return this;
                // Non-empty strings replace ours and zero integers are skipped, because an empty
                // or zero value cannot be told apart from an unset field; for example merging
                // downloadId 0 never clears an existing 9.
                if (!other.getFilePath().isEmpty()) {
                    // The other message's raw field is shared in whatever form it holds, String or
                    // ByteString, without conversion.
                    filePath_ = other.filePath_;
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                if (other.getDownloadId() != 0) {
                    // setDownloadId sets bit 0x2 and notifies the parent.
                    setDownloadId(other.getDownloadId());
                }
                if (!other.getFileName().isEmpty()) {
                    fileName_ = other.fileName_;
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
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
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Tags here: 10 is field 1 length-delimited, 16 is field 2 as varint, 26
                        // is field 3 length-delimited. A field seen twice simply overwrites the
                        // earlier value.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // readStringRequireUtf8 fails the parse on invalid UTF-8, so a
                                // stored filePath_ always decodes cleanly.
                                filePath_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 16: {
                                // readInt32 reads a varint and keeps its low 32 bits, so the
                                // ten-byte encoding of a negative value round-trips.
                                downloadId_ = input.readInt32();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 16
                            case 26: {
                                fileName_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 26
                            default: {
                                // Fields with unrecognized numbers are kept for re-serialization;
                                // only an end-group tag stops the loop here.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Restores the original IOException when it was only wrapped.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even when parsing fails, so the parent still sees the partial change.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Presence mask for the builder, one bit per field, set by setters, merges and parsing
             * and read by buildPartial0.
             */
            private int bitField0_;

            private Object filePath_ = "";
            /**
             * <code>string filePath = 1;</code>
             * @return The filePath.
             */
            public String getFilePath() {
                // Builder-side lazy conversion, same as the message's: bytes are decoded once and
                // the String is cached.
                Object ref = filePath_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    filePath_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>string filePath = 1;</code>
             * @return The bytes for filePath.
             */
            public ByteString
            getFilePathBytes() {
                // Encodes the text once and caches the bytes for later byte access.
                Object ref = filePath_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    filePath_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>string filePath = 1;</code>
             * @param value The filePath to set.
             * @return This builder for chaining.
             */
            public Builder setFilePath(
                    String value) {
                // Null is rejected, but an empty string is accepted and marks the field set; it is
                // still not written, since writeTo skips empty strings.
                if (value == null) { throw new NullPointerException(); }
                filePath_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>string filePath = 1;</code>
             * @return This builder for chaining.
             */
            public Builder clearFilePath() {
                // Restores the default instance's value and clears bit 0x1, so buildPartial leaves
                // the result's default in place.
                filePath_ = getDefaultInstance().getFilePath();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
                return this;
            }
            /**
             * <code>string filePath = 1;</code>
             * @param value The bytes for filePath to set.
             * @return This builder for chaining.
             */
            public Builder setFilePathBytes(
                    ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // Rejects byte sequences that are not valid UTF-8 before storing them, the same
                // rule parsing applies.
                checkByteStringIsUtf8(value);
                filePath_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            private int downloadId_;
            /**
             * <code>int32 downloadId = 2;</code>
             * @return The downloadId.
             */
            @Override
            public int getDownloadId() {
                return downloadId_;
            }
            /**
             * <code>int32 downloadId = 2;</code>
             * @param value The downloadId to set.
             * @return This builder for chaining.
             */
            public Builder setDownloadId(int value) {

                // Any int is accepted, including 0, which sets the bit but is still left off the
                // wire.
                downloadId_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * <code>int32 downloadId = 2;</code>
             * @return This builder for chaining.
             */
            public Builder clearDownloadId() {
                // Clearing drops bit 0x2, so buildPartial0 no longer copies downloadId.
                bitField0_ = (bitField0_ & ~0x00000002);
                downloadId_ = 0;
                onChanged();
                return this;
            }

            private Object fileName_ = "";
            /**
             * <code>string fileName = 3;</code>
             * @return The fileName.
             */
            public String getFileName() {
                // Decodes a ByteString value once and caches the String for later reads.
                Object ref = fileName_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    fileName_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>string fileName = 3;</code>
             * @return The bytes for fileName.
             */
            public ByteString
            getFileNameBytes() {
                Object ref = fileName_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    fileName_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>string fileName = 3;</code>
             * @param value The fileName to set.
             * @return This builder for chaining.
             */
            public Builder setFileName(
                    String value) {
                // Null is rejected; an empty name marks the field set but is not serialized.
                if (value == null) { throw new NullPointerException(); }
                fileName_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * <code>string fileName = 3;</code>
             * @return This builder for chaining.
             */
            public Builder clearFileName() {
                // Takes the default instance's empty string and clears bit 0x4.
                fileName_ = getDefaultInstance().getFileName();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
                return this;
            }
            /**
             * <code>string fileName = 3;</code>
             * @param value The bytes for fileName to set.
             * @return This builder for chaining.
             */
            public Builder setFileNameBytes(
                    ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // Validates UTF-8 before accepting the bytes, so invalid input throws instead of
                // being stored.
                checkByteStringIsUtf8(value);
                fileName_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:metro.protobuf.SimpleStreamAwarePB)
        }

        // @@protoc_insertion_point(class_scope:metro.protobuf.SimpleStreamAwarePB)
        private static final SimpleStreamAwarePB DEFAULT_INSTANCE;
        static {
            // Default instance with empty strings and downloadId 0, used as the identity shortcut
            // in merges.
            DEFAULT_INSTANCE = new SimpleStreamAwarePB();
        }

        public static SimpleStreamAwarePB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<SimpleStreamAwarePB>
                PARSER = new AbstractParser<SimpleStreamAwarePB>() {
            @Override
            public SimpleStreamAwarePB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Fresh builder per parse call; a failure attaches the partial SimpleStreamAwarePB
                // to the exception.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Converted so the parser reports a single exception type.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // Returns without an initialization check; every message of this type counts as
                // initialized anyway.
                return builder.buildPartial();
            }
        };

        public static Parser<SimpleStreamAwarePB> parser() {
            return PARSER;
        }

        @Override
        public Parser<SimpleStreamAwarePB> getParserForType() {
            return PARSER;
        }

        @Override
        public SimpleStreamAwarePB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-side view of FileStreamInvocationPB shared with its Builder; the nested
     * ServiceInvocationPB has real presence through its has method, unlike the scalar fields.
     */
    public interface FileStreamInvocationPBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:metro.protobuf.FileStreamInvocationPB)
            MessageOrBuilder {

        /**
         * <code>string filePath = 1;</code>
         * @return The filePath.
         */
        String getFilePath();
        /**
         * <code>string filePath = 1;</code>
         * @return The bytes for filePath.
         */
        ByteString
        getFilePathBytes();

        /**
         * <code>int32 annotationParamIdx = 2;</code>
         * @return The annotationParamIdx.
         */
        int getAnnotationParamIdx();

        /**
         * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
         * @return Whether the serviceInvocationPB field is set.
         */
        boolean hasServiceInvocationPB();
        /**
         * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
         * @return The serviceInvocationPB.
         */
        ServiceInvocationPB getServiceInvocationPB();
        /**
         * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
         */
        ServiceInvocationPBOrBuilder getServiceInvocationPBOrBuilder();
    }
    /**
     * Protobuf type {@code metro.protobuf.FileStreamInvocationPB}
     */
    public  static final class FileStreamInvocationPB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:metro.protobuf.FileStreamInvocationPB)
            FileStreamInvocationPBOrBuilder {
        private static final long serialVersionUID = 0L;
        // Use FileStreamInvocationPB.newBuilder() to construct.
        private FileStreamInvocationPB(GeneratedMessageV3.Builder<?> builder) {
            // Takes unknown fields from the builder; buildPartial0 fills fields and the presence
            // mask afterwards.
            super(builder);
        }
        private FileStreamInvocationPB() {
            // Empty filePath for the default instance; the nested message stays null and reads as
            // absent.
            filePath_ = "";
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new FileStreamInvocationPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return FileStreamAwareProto.internal_static_metro_protobuf_FileStreamInvocationPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Accessor names FilePath, AnnotationParamIdx and ServiceInvocationPB are bound to
            // this class's and the Builder's methods on first use.
            return FileStreamAwareProto.internal_static_metro_protobuf_FileStreamInvocationPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            FileStreamInvocationPB.class, Builder.class);
        }

        /**
         * Message-side presence mask with one bit, 0x1, for serviceInvocationPB; the scalar fields
         * are judged present by differing from their defaults.
         */
        private int bitField0_;
        public static final int FILEPATH_FIELD_NUMBER = 1;
        @SuppressWarnings("serial")
        private volatile Object filePath_ = "";
        /**
         * <code>string filePath = 1;</code>
         * @return The filePath.
         */
        @Override
        public String getFilePath() {
            Object ref = filePath_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                // Decodes once and caches, so later reads skip UTF-8 decoding.
                String s = bs.toStringUtf8();
                filePath_ = s;
                return s;
            }
        }
        /**
         * <code>string filePath = 1;</code>
         * @return The bytes for filePath.
         */
        @Override
        public ByteString
        getFilePathBytes() {
            Object ref = filePath_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                // Caches the encoded bytes in place of the String.
                filePath_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int ANNOTATIONPARAMIDX_FIELD_NUMBER = 2;
        /**
         * An int32 that is left off the wire when 0.
         */
        private int annotationParamIdx_ = 0;
        /**
         * <code>int32 annotationParamIdx = 2;</code>
         * @return The annotationParamIdx.
         */
        @Override
        public int getAnnotationParamIdx() {
            return annotationParamIdx_;
        }

        public static final int SERVICEINVOCATIONPB_FIELD_NUMBER = 3;
        /**
         * Null until a built message is assigned; getters substitute the default instance, and
         * presence is read from bitField0_, not from nullness.
         */
        private ServiceInvocationPB serviceInvocationPB_;
        /**
         * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
         * @return Whether the serviceInvocationPB field is set.
         */
        @Override
        public boolean hasServiceInvocationPB() {
            // Uses the presence bit, so an explicitly set empty message reports true.
            return ((bitField0_ & 0x00000001) != 0);
        }
        /**
         * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
         * @return The serviceInvocationPB.
         */
        @Override
        public ServiceInvocationPB getServiceInvocationPB() {
            // Never returns null: an absent nested message reads as ServiceInvocationPB's default
            // instance.
            return serviceInvocationPB_ == null ? ServiceInvocationPB.getDefaultInstance() : serviceInvocationPB_;
        }
        /**
         * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
         */
        @Override
        public ServiceInvocationPBOrBuilder getServiceInvocationPBOrBuilder() {
            return serviceInvocationPB_ == null ? ServiceInvocationPB.getDefaultInstance() : serviceInvocationPB_;
        }

        /**
         * Memo for isInitialized; the nested message is not inspected, and the first call stores
         * 1.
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
            // The nested message is written whenever its bit is set, even if empty; filePath and
            // annotationParamIdx are skipped at their defaults.
            if (!GeneratedMessageV3.isStringEmpty(filePath_)) {
                GeneratedMessageV3.writeString(output, 1, filePath_);
            }
            if (annotationParamIdx_ != 0) {
                output.writeInt32(2, annotationParamIdx_);
            }
            if (((bitField0_ & 0x00000001) != 0)) {
                // Written as field 3, length-delimited, with tag byte 26.
                output.writeMessage(3, getServiceInvocationPB());
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (!GeneratedMessageV3.isStringEmpty(filePath_)) {
                size += GeneratedMessageV3.computeStringSize(1, filePath_);
            }
            if (annotationParamIdx_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(2, annotationParamIdx_);
            }
            if (((bitField0_ & 0x00000001) != 0)) {
                // A present but empty nested message still costs 2 bytes: one tag byte and a zero
                // length byte.
                size += CodedOutputStream
                        .computeMessageSize(3, getServiceInvocationPB());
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
            if (!(obj instanceof FileStreamInvocationPB)) {
                return super.equals(obj);
            }
            FileStreamInvocationPB other = (FileStreamInvocationPB) obj;

            if (!getFilePath()
                    .equals(other.getFilePath())) return false;
            if (getAnnotationParamIdx()
                    != other.getAnnotationParamIdx()) return false;
            // Presence is compared before content, so an absent field and an explicitly set empty
            // ServiceInvocationPB are unequal.
            if (hasServiceInvocationPB() != other.hasServiceInvocationPB()) return false;
            if (hasServiceInvocationPB()) {
                if (!getServiceInvocationPB()
                        .equals(other.getServiceInvocationPB())) return false;
            }
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + FILEPATH_FIELD_NUMBER;
            hash = (53 * hash) + getFilePath().hashCode();
            hash = (37 * hash) + ANNOTATIONPARAMIDX_FIELD_NUMBER;
            hash = (53 * hash) + getAnnotationParamIdx();
            // The nested message contributes to the hash only when present, mirroring equals.
            if (hasServiceInvocationPB()) {
                hash = (37 * hash) + SERVICEINVOCATIONPB_FIELD_NUMBER;
                hash = (53 * hash) + getServiceInvocationPB().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Byte-based parse entry points, each delegating to PARSER.
         */
        public static FileStreamInvocationPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static FileStreamInvocationPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static FileStreamInvocationPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static FileStreamInvocationPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static FileStreamInvocationPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static FileStreamInvocationPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Stream entry points keep I/O failures as IOException through parseWithIOException.
         */
        public static FileStreamInvocationPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static FileStreamInvocationPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads a varint length first, then exactly one message of that size.
         */
        public static FileStreamInvocationPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }
        public static FileStreamInvocationPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static FileStreamInvocationPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static FileStreamInvocationPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(FileStreamInvocationPB prototype) {
            // Copies the prototype's non-default scalars and, when present, merges its nested
            // message into a fresh builder.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // The default instance yields a fresh builder directly; any other instance is merged
            // into one.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Parent-linked builder used when this message is edited inside FileStreamAwarePB's
            // field builder.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code metro.protobuf.FileStreamInvocationPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:metro.protobuf.FileStreamInvocationPB)
                FileStreamInvocationPBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return FileStreamAwareProto.internal_static_metro_protobuf_FileStreamInvocationPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return FileStreamAwareProto.internal_static_metro_protobuf_FileStreamInvocationPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                FileStreamInvocationPB.class, Builder.class);
            }

            // Construct using com.garvozo.metro.protocolbuffers.FileStreamAwareProto.FileStreamInvocationPB.newBuilder()
            private Builder() {
                // Creates the nested field builder up front when the runtime's
                // alwaysUseFieldBuilders flag is on; otherwise the nested value stays a plain
                // message until a builder is requested.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                if (FileStreamInvocationPB.alwaysUseFieldBuilders) {
                    getServiceInvocationPBFieldBuilder();
                }
            }
            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                filePath_ = "";
                annotationParamIdx_ = 0;
                // Both holders of the nested value are reset; dispose detaches the field builder
                // from this parent before the reference is dropped.
                serviceInvocationPB_ = null;
                if (serviceInvocationPBBuilder_ != null) {
                    serviceInvocationPBBuilder_.dispose();
                    serviceInvocationPBBuilder_ = null;
                }
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return FileStreamAwareProto.internal_static_metro_protobuf_FileStreamInvocationPB_descriptor;
            }

            @Override
            public FileStreamInvocationPB getDefaultInstanceForType() {
                return FileStreamInvocationPB.getDefaultInstance();
            }

            @Override
            public FileStreamInvocationPB build() {
                // The initialization check cannot fail for this type, so build returns the same
                // content as buildPartial.
                FileStreamInvocationPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public FileStreamInvocationPB buildPartial() {
                FileStreamInvocationPB result = new FileStreamInvocationPB(this);
                // With an empty mask nothing is copied and the result keeps its defaults and a
                // null nested message.
                if (bitField0_ != 0) { buildPartial0(result); }
                onBuilt();
                return result;
            }

            private void buildPartial0(FileStreamInvocationPB result) {
                int from_bitField0_ = bitField0_;
                // Builder bits: 0x1 filePath, 0x2 annotationParamIdx, 0x4 serviceInvocationPB.
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.filePath_ = filePath_;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.annotationParamIdx_ = annotationParamIdx_;
                }
                // Only the nested message has a presence bit on the message side, so builder bit
                // 0x4 becomes message bit 0x1; for example builder mask 0x5 copies filePath and
                // the nested message and gives the result mask 0x1.
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    // Takes the plain value when no field builder exists; otherwise builds the
                    // field builder's current content.
                    result.serviceInvocationPB_ = serviceInvocationPBBuilder_ == null
                            ? serviceInvocationPB_
                            : serviceInvocationPBBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder clone() {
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
                // A FileStreamInvocationPB goes through the typed merge; other Message types take
                // the reflective superclass path.
                if (other instanceof FileStreamInvocationPB) {
                    return mergeFrom((FileStreamInvocationPB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(FileStreamInvocationPB other) {
                // Identity shortcut: the default instance carries nothing to merge.
                if (other == FileStreamInvocationPB.getDefaultInstance()) return this;
                // Non-empty filePath replaces ours, sharing the other side's raw String or
                // ByteString form.
                if (!other.getFilePath().isEmpty()) {
                    filePath_ = other.filePath_;
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                // A zero annotationParamIdx is treated as unset and never overwrites a non-zero
                // value here.
                if (other.getAnnotationParamIdx() != 0) {
                    setAnnotationParamIdx(other.getAnnotationParamIdx());
                }
                // The nested message is merged into ours rather than replacing it, and only when
                // the other side marks it present.
                if (other.hasServiceInvocationPB()) {
                    mergeServiceInvocationPB(other.getServiceInvocationPB());
                }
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
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Tags: 10 filePath length-delimited, 16 annotationParamIdx as varint, 26
                        // the nested ServiceInvocationPB length-delimited.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                filePath_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 16: {
                                annotationParamIdx_ = input.readInt32();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 16
                            case 26: {
                                // Repeated occurrences of field 3 merge into the same nested
                                // builder, as embedded messages do on the wire, and the bit is set
                                // afterwards.
                                input.readMessage(
                                        getServiceInvocationPBFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 26
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Restores an underlying IOException that had been wrapped.
                    throw e.unwrapIOException();
                } finally {
                    // Notifies the parent even when parsing stops with an error.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Builder presence mask; bit 0x4 for the nested message differs from the message's 0x1
             * and is translated in buildPartial0.
             */
            private int bitField0_;

            private Object filePath_ = "";
            /**
             * <code>string filePath = 1;</code>
             * @return The filePath.
             */
            public String getFilePath() {
                // Lazy decoding with caching, as on the message side.
                Object ref = filePath_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    filePath_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>string filePath = 1;</code>
             * @return The bytes for filePath.
             */
            public ByteString
            getFilePathBytes() {
                // Encodes once and caches the bytes.
                Object ref = filePath_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    filePath_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>string filePath = 1;</code>
             * @param value The filePath to set.
             * @return This builder for chaining.
             */
            public Builder setFilePath(
                    String value) {
                // Null is rejected; an empty path marks the field set but is not serialized.
                if (value == null) { throw new NullPointerException(); }
                filePath_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>string filePath = 1;</code>
             * @return This builder for chaining.
             */
            public Builder clearFilePath() {
                // Restores the default empty path and clears bit 0x1.
                filePath_ = getDefaultInstance().getFilePath();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
                return this;
            }
            /**
             * <code>string filePath = 1;</code>
             * @param value The bytes for filePath to set.
             * @return This builder for chaining.
             */
            public Builder setFilePathBytes(
                    ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // Invalid UTF-8 is rejected before the bytes are stored.
                checkByteStringIsUtf8(value);
                filePath_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            private int annotationParamIdx_;
            /**
             * <code>int32 annotationParamIdx = 2;</code>
             * @return The annotationParamIdx.
             */
            @Override
            public int getAnnotationParamIdx() {
                return annotationParamIdx_;
            }
            /**
             * <code>int32 annotationParamIdx = 2;</code>
             * @param value The annotationParamIdx to set.
             * @return This builder for chaining.
             */
            public Builder setAnnotationParamIdx(int value) {

                // Any int is accepted and sets bit 0x2; a 0 is still left off the wire.
                annotationParamIdx_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * <code>int32 annotationParamIdx = 2;</code>
             * @return This builder for chaining.
             */
            public Builder clearAnnotationParamIdx() {
                // Clearing drops bit 0x2 and the value together.
                bitField0_ = (bitField0_ & ~0x00000002);
                annotationParamIdx_ = 0;
                onChanged();
                return this;
            }

            /**
             * Plain holder for the nested value while no field builder exists; creating the field
             * builder nulls this field, so only one of the two holds content.
             */
            private ServiceInvocationPB serviceInvocationPB_;
            private SingleFieldBuilderV3<
                    ServiceInvocationPB, ServiceInvocationPB.Builder, ServiceInvocationPBOrBuilder> serviceInvocationPBBuilder_;
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
             * @return Whether the serviceInvocationPB field is set.
             */
            public boolean hasServiceInvocationPB() {
                // Presence in the builder is bit 0x4, set by setters, merges, parsing and
                // getServiceInvocationPBBuilder.
                return ((bitField0_ & 0x00000004) != 0);
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
             * @return The serviceInvocationPB.
             */
            public ServiceInvocationPB getServiceInvocationPB() {
                // Reads from whichever holder owns the value; an absent plain value reads as the
                // default instance.
                if (serviceInvocationPBBuilder_ == null) {
                    return serviceInvocationPB_ == null ? ServiceInvocationPB.getDefaultInstance() : serviceInvocationPB_;
                } else {
                    return serviceInvocationPBBuilder_.getMessage();
                }
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
             */
            public Builder setServiceInvocationPB(ServiceInvocationPB value) {
                // Null is rejected on the plain path; on the field-builder path the value replaces
                // that builder's content.
                if (serviceInvocationPBBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    serviceInvocationPB_ = value;
                } else {
                    serviceInvocationPBBuilder_.setMessage(value);
                }
                // Presence is set after either path, so setting the default instance still counts
                // as present.
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
             */
            public Builder setServiceInvocationPB(
                    ServiceInvocationPB.Builder builderForValue) {
                if (serviceInvocationPBBuilder_ == null) {
                    // The argument builder is built immediately, so its later edits do not reach
                    // this field.
                    serviceInvocationPB_ = builderForValue.build();
                } else {
                    serviceInvocationPBBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
             */
            public Builder mergeServiceInvocationPB(ServiceInvocationPB value) {
                if (serviceInvocationPBBuilder_ == null) {
                    // Merges into existing content only when it is present and non-default;
                    // otherwise the incoming value is stored as is, so merging into an absent
                    // field just keeps the argument.
                    if (((bitField0_ & 0x00000004) != 0) &&
                            serviceInvocationPB_ != null &&
                            serviceInvocationPB_ != ServiceInvocationPB.getDefaultInstance()) {
                        // getServiceInvocationPBBuilder creates the field builder seeded with the
                        // current value, so mergeFrom combines both messages there.
                        getServiceInvocationPBBuilder().mergeFrom(value);
                    } else {
                        serviceInvocationPB_ = value;
                    }
                } else {
                    serviceInvocationPBBuilder_.mergeFrom(value);
                }
                // After the merge branch the field builder owns the value and this field is null,
                // but the bit was already set by getServiceInvocationPBBuilder.
                if (serviceInvocationPB_ != null) {
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                return this;
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
             */
            public Builder clearServiceInvocationPB() {
                // Clears the bit and both holders, disposing the field builder so it no longer
                // reports to this parent.
                bitField0_ = (bitField0_ & ~0x00000004);
                serviceInvocationPB_ = null;
                if (serviceInvocationPBBuilder_ != null) {
                    serviceInvocationPBBuilder_.dispose();
                    serviceInvocationPBBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
             */
            public ServiceInvocationPB.Builder getServiceInvocationPBBuilder() {
                // Requesting the nested builder marks the field present immediately, even if
                // nothing is then set on it.
                bitField0_ |= 0x00000004;
                onChanged();
                return getServiceInvocationPBFieldBuilder().getBuilder();
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
             */
            public ServiceInvocationPBOrBuilder getServiceInvocationPBOrBuilder() {
                // The field builder's view includes edits that have not yet been built; without
                // one, the plain value or the default is returned.
                if (serviceInvocationPBBuilder_ != null) {
                    return serviceInvocationPBBuilder_.getMessageOrBuilder();
                } else {
                    return serviceInvocationPB_ == null ?
                            ServiceInvocationPB.getDefaultInstance() : serviceInvocationPB_;
                }
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 3;</code>
             */
            private SingleFieldBuilderV3<
                    ServiceInvocationPB, ServiceInvocationPB.Builder, ServiceInvocationPBOrBuilder>
            getServiceInvocationPBFieldBuilder() {
                if (serviceInvocationPBBuilder_ == null) {
                    // Seeded with getServiceInvocationPB, so an absent field starts from the
                    // default instance.
                    serviceInvocationPBBuilder_ = new SingleFieldBuilderV3<
                            ServiceInvocationPB, ServiceInvocationPB.Builder, ServiceInvocationPBOrBuilder>(
                            getServiceInvocationPB(),
                            getParentForChildren(),
                            isClean());
                    // The plain holder is cleared so that only the field builder owns the value
                    // from here on.
                    serviceInvocationPB_ = null;
                }
                return serviceInvocationPBBuilder_;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:metro.protobuf.FileStreamInvocationPB)
        }

        // @@protoc_insertion_point(class_scope:metro.protobuf.FileStreamInvocationPB)
        private static final FileStreamInvocationPB DEFAULT_INSTANCE;
        static {
            // Default instance with an empty path, 0 index and no nested message, used as the
            // identity shortcut in merges.
            DEFAULT_INSTANCE = new FileStreamInvocationPB();
        }

        public static FileStreamInvocationPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<FileStreamInvocationPB>
                PARSER = new AbstractParser<FileStreamInvocationPB>() {
            @Override
            public FileStreamInvocationPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Fresh builder per parse call; on failure the partial message is attached to the
                // exception.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Converted so the parser reports one exception type.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // Returned without an initialization check.
                return builder.buildPartial();
            }
        };

        public static Parser<FileStreamInvocationPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<FileStreamInvocationPB> getParserForType() {
            return PARSER;
        }

        @Override
        public FileStreamInvocationPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-side view of PartialFileStreamInvocationPB shared with its Builder; only the nested
     * ServiceInvocationPB under field 5 has a has method.
     */
    public interface PartialFileStreamInvocationPBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:metro.protobuf.PartialFileStreamInvocationPB)
            MessageOrBuilder {

        /**
         * <code>string filePath = 1;</code>
         * @return The filePath.
         */
        String getFilePath();
        /**
         * <code>string filePath = 1;</code>
         * @return The bytes for filePath.
         */
        ByteString
        getFilePathBytes();

        /**
         * <code>int64 startByte = 2;</code>
         * @return The startByte.
         */
        long getStartByte();

        /**
         * <code>string fileUuid = 3;</code>
         * @return The fileUuid.
         */
        String getFileUuid();
        /**
         * <code>string fileUuid = 3;</code>
         * @return The bytes for fileUuid.
         */
        ByteString
        getFileUuidBytes();

        /**
         * <code>int32 annotationParamIdx = 4;</code>
         * @return The annotationParamIdx.
         */
        int getAnnotationParamIdx();

        /**
         * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
         * @return Whether the serviceInvocationPB field is set.
         */
        boolean hasServiceInvocationPB();
        /**
         * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
         * @return The serviceInvocationPB.
         */
        ServiceInvocationPB getServiceInvocationPB();
        /**
         * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
         */
        ServiceInvocationPBOrBuilder getServiceInvocationPBOrBuilder();
    }
    /**
     * Protobuf type {@code metro.protobuf.PartialFileStreamInvocationPB}
     */
    public  static final class PartialFileStreamInvocationPB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:metro.protobuf.PartialFileStreamInvocationPB)
            PartialFileStreamInvocationPBOrBuilder {
        private static final long serialVersionUID = 0L;
        // Use PartialFileStreamInvocationPB.newBuilder() to construct.
        private PartialFileStreamInvocationPB(GeneratedMessageV3.Builder<?> builder) {
            // Takes unknown fields from the builder; field values and the presence mask are filled
            // in by buildPartial0.
            super(builder);
        }
        private PartialFileStreamInvocationPB() {
            // Both strings start empty so the default instance never returns null text.
            filePath_ = "";
            fileUuid_ = "";
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new PartialFileStreamInvocationPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return FileStreamAwareProto.internal_static_metro_protobuf_PartialFileStreamInvocationPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Accessor names FilePath, StartByte, FileUuid, AnnotationParamIdx and
            // ServiceInvocationPB are bound to this class's and the Builder's methods.
            return FileStreamAwareProto.internal_static_metro_protobuf_PartialFileStreamInvocationPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PartialFileStreamInvocationPB.class, Builder.class);
        }

        /**
         * Message-side presence mask with one bit, 0x1, for the nested message under field 5.
         */
        private int bitField0_;
        public static final int FILEPATH_FIELD_NUMBER = 1;
        @SuppressWarnings("serial")
        private volatile Object filePath_ = "";
        /**
         * <code>string filePath = 1;</code>
         * @return The filePath.
         */
        @Override
        public String getFilePath() {
            Object ref = filePath_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                // Decoded text replaces the bytes so later reads return it directly.
                filePath_ = s;
                return s;
            }
        }
        /**
         * <code>string filePath = 1;</code>
         * @return The bytes for filePath.
         */
        @Override
        public ByteString
        getFilePathBytes() {
            Object ref = filePath_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                // Encoded bytes replace the text for later byte access.
                filePath_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int STARTBYTE_FIELD_NUMBER = 2;
        /**
         * int64 value; 0 is left off the wire.
         */
        private long startByte_ = 0L;
        /**
         * <code>int64 startByte = 2;</code>
         * @return The startByte.
         */
        @Override
        public long getStartByte() {
            return startByte_;
        }

        public static final int FILEUUID_FIELD_NUMBER = 3;
        @SuppressWarnings("serial")
        private volatile Object fileUuid_ = "";
        /**
         * <code>string fileUuid = 3;</code>
         * @return The fileUuid.
         */
        @Override
        public String getFileUuid() {
            Object ref = fileUuid_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                // Caches the decoded text after the first read.
                fileUuid_ = s;
                return s;
            }
        }
        /**
         * <code>string fileUuid = 3;</code>
         * @return The bytes for fileUuid.
         */
        @Override
        public ByteString
        getFileUuidBytes() {
            Object ref = fileUuid_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                // Caches the encoded bytes after the first byte access.
                fileUuid_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int ANNOTATIONPARAMIDX_FIELD_NUMBER = 4;
        /**
         * int32 under field 4, left off the wire when 0.
         */
        private int annotationParamIdx_ = 0;
        /**
         * <code>int32 annotationParamIdx = 4;</code>
         * @return The annotationParamIdx.
         */
        @Override
        public int getAnnotationParamIdx() {
            return annotationParamIdx_;
        }

        public static final int SERVICEINVOCATIONPB_FIELD_NUMBER = 5;
        /**
         * Null until built; presence comes from bitField0_ bit 0x1, and reads of an absent value
         * return the default instance.
         */
        private ServiceInvocationPB serviceInvocationPB_;
        /**
         * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
         * @return Whether the serviceInvocationPB field is set.
         */
        @Override
        public boolean hasServiceInvocationPB() {
            // True whenever the nested message was set, even to an empty message.
            return ((bitField0_ & 0x00000001) != 0);
        }
        /**
         * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
         * @return The serviceInvocationPB.
         */
        @Override
        public ServiceInvocationPB getServiceInvocationPB() {
            // Substitutes the default instance for a null field, so callers never receive null.
            return serviceInvocationPB_ == null ? ServiceInvocationPB.getDefaultInstance() : serviceInvocationPB_;
        }
        /**
         * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
         */
        @Override
        public ServiceInvocationPBOrBuilder getServiceInvocationPBOrBuilder() {
            return serviceInvocationPB_ == null ? ServiceInvocationPB.getDefaultInstance() : serviceInvocationPB_;
        }

        /**
         * isInitialized memo; no field is required, so 1 is stored on the first call.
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
            // Default-valued scalars are skipped; only non-empty strings and non-zero integers
            // reach the wire.
            if (!GeneratedMessageV3.isStringEmpty(filePath_)) {
                GeneratedMessageV3.writeString(output, 1, filePath_);
            }
            // startByte is an int64 varint; for example 1048576 needs 21 bits, so three 7-bit
            // groups plus the tag byte 16 make 4 bytes.
            if (startByte_ != 0L) {
                output.writeInt64(2, startByte_);
            }
            if (!GeneratedMessageV3.isStringEmpty(fileUuid_)) {
                GeneratedMessageV3.writeString(output, 3, fileUuid_);
            }
            if (annotationParamIdx_ != 0) {
                // Field 4 as varint, tag byte 32.
                output.writeInt32(4, annotationParamIdx_);
            }
            if (((bitField0_ & 0x00000001) != 0)) {
                // Field 5 length-delimited, tag byte 42, written whenever its presence bit is set.
                output.writeMessage(5, getServiceInvocationPB());
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (!GeneratedMessageV3.isStringEmpty(filePath_)) {
                size += GeneratedMessageV3.computeStringSize(1, filePath_);
            }
            // computeInt64Size follows the same 7-bits-per-byte rule, so the size matches writeTo.
            if (startByte_ != 0L) {
                size += CodedOutputStream
                        .computeInt64Size(2, startByte_);
            }
            if (!GeneratedMessageV3.isStringEmpty(fileUuid_)) {
                size += GeneratedMessageV3.computeStringSize(3, fileUuid_);
            }
            if (annotationParamIdx_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(4, annotationParamIdx_);
            }
            // An empty nested message still adds 2 bytes, one tag byte and a zero length byte.
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream
                        .computeMessageSize(5, getServiceInvocationPB());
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
            if (!(obj instanceof PartialFileStreamInvocationPB)) {
                return super.equals(obj);
            }
            PartialFileStreamInvocationPB other = (PartialFileStreamInvocationPB) obj;

            if (!getFilePath()
                    .equals(other.getFilePath())) return false;
            // The long values are compared directly.
            if (getStartByte()
                    != other.getStartByte()) return false;
            if (!getFileUuid()
                    .equals(other.getFileUuid())) return false;
            if (getAnnotationParamIdx()
                    != other.getAnnotationParamIdx()) return false;
            // An absent nested message and an empty one differ, because presence is compared
            // first.
            if (hasServiceInvocationPB() != other.hasServiceInvocationPB()) return false;
            if (hasServiceInvocationPB()) {
                if (!getServiceInvocationPB()
                        .equals(other.getServiceInvocationPB())) return false;
            }
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + FILEPATH_FIELD_NUMBER;
            hash = (53 * hash) + getFilePath().hashCode();
            hash = (37 * hash) + STARTBYTE_FIELD_NUMBER;
            // Internal.hashLong folds the 64-bit value into an int by XORing its high and low
            // halves, so values differing only in the upper 32 bits still change the hash.
            hash = (53 * hash) + Internal.hashLong(
                    getStartByte());
            hash = (37 * hash) + FILEUUID_FIELD_NUMBER;
            hash = (53 * hash) + getFileUuid().hashCode();
            hash = (37 * hash) + ANNOTATIONPARAMIDX_FIELD_NUMBER;
            hash = (53 * hash) + getAnnotationParamIdx();
            // The nested message is hashed only when present, matching equals.
            if (hasServiceInvocationPB()) {
                hash = (37 * hash) + SERVICEINVOCATIONPB_FIELD_NUMBER;
                hash = (53 * hash) + getServiceInvocationPB().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Byte-based entry points, each forwarding to PARSER.
         */
        public static PartialFileStreamInvocationPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static PartialFileStreamInvocationPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static PartialFileStreamInvocationPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static PartialFileStreamInvocationPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static PartialFileStreamInvocationPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static PartialFileStreamInvocationPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Stream entry points keep I/O failures as IOException.
         */
        public static PartialFileStreamInvocationPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static PartialFileStreamInvocationPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads one varint length and then exactly one message of that size.
         */
        public static PartialFileStreamInvocationPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }
        public static PartialFileStreamInvocationPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static PartialFileStreamInvocationPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static PartialFileStreamInvocationPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(PartialFileStreamInvocationPB prototype) {
            // Copies the prototype's non-default scalars and merges its nested message when
            // present.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // The default instance gives a fresh builder without merging.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Parent-linked builder used when editing this message as FileStreamAwarePB's third
            // alternative.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code metro.protobuf.PartialFileStreamInvocationPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:metro.protobuf.PartialFileStreamInvocationPB)
                PartialFileStreamInvocationPBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return FileStreamAwareProto.internal_static_metro_protobuf_PartialFileStreamInvocationPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return FileStreamAwareProto.internal_static_metro_protobuf_PartialFileStreamInvocationPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                PartialFileStreamInvocationPB.class, Builder.class);
            }

            // Construct using com.garvozo.metro.protocolbuffers.FileStreamAwareProto.PartialFileStreamInvocationPB.newBuilder()
            private Builder() {
                // Creates the nested field builder immediately only when alwaysUseFieldBuilders is
                // on.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                if (PartialFileStreamInvocationPB.alwaysUseFieldBuilders) {
                    getServiceInvocationPBFieldBuilder();
                }
            }
            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                filePath_ = "";
                startByte_ = 0L;
                fileUuid_ = "";
                annotationParamIdx_ = 0;
                // Both holders of the nested value are reset; dispose detaches the field builder
                // from this parent.
                serviceInvocationPB_ = null;
                if (serviceInvocationPBBuilder_ != null) {
                    serviceInvocationPBBuilder_.dispose();
                    serviceInvocationPBBuilder_ = null;
                }
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return FileStreamAwareProto.internal_static_metro_protobuf_PartialFileStreamInvocationPB_descriptor;
            }

            @Override
            public PartialFileStreamInvocationPB getDefaultInstanceForType() {
                return PartialFileStreamInvocationPB.getDefaultInstance();
            }

            @Override
            public PartialFileStreamInvocationPB build() {
                // The check always passes, so build returns buildPartial's result.
                PartialFileStreamInvocationPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public PartialFileStreamInvocationPB buildPartial() {
                PartialFileStreamInvocationPB result = new PartialFileStreamInvocationPB(this);
                // With an empty mask the result keeps all defaults and no nested message.
                if (bitField0_ != 0) { buildPartial0(result); }
                onBuilt();
                return result;
            }

            private void buildPartial0(PartialFileStreamInvocationPB result) {
                int from_bitField0_ = bitField0_;
                // Builder bits: 0x1 filePath, 0x2 startByte, 0x4 fileUuid, 0x8 annotationParamIdx,
                // 0x10 serviceInvocationPB.
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.filePath_ = filePath_;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.startByte_ = startByte_;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.fileUuid_ = fileUuid_;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    result.annotationParamIdx_ = annotationParamIdx_;
                }
                // Only the nested field has a message-side bit, so builder bit 0x10 becomes
                // message bit 0x1; for example builder mask 0x12 copies startByte and the nested
                // message and gives the result mask 0x1.
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    // The plain value is used when no field builder exists; otherwise the field
                    // builder's content is built.
                    result.serviceInvocationPB_ = serviceInvocationPBBuilder_ == null
                            ? serviceInvocationPB_
                            : serviceInvocationPBBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder clone() {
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
                // The typed merge handles this class; other Message types take the reflective
                // superclass path.
                if (other instanceof PartialFileStreamInvocationPB) {
                    return mergeFrom((PartialFileStreamInvocationPB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(PartialFileStreamInvocationPB other) {
                // Identity shortcut for the default instance.
                if (other == PartialFileStreamInvocationPB.getDefaultInstance()) return this;
                // Non-empty strings replace ours, sharing the other side's raw form.
                if (!other.getFilePath().isEmpty()) {
                    filePath_ = other.filePath_;
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                // A zero startByte is treated as unset, so it never overwrites an existing
                // non-zero value; for example merging 0 into 512 keeps 512.
                if (other.getStartByte() != 0L) {
                    setStartByte(other.getStartByte());
                }
                if (!other.getFileUuid().isEmpty()) {
                    fileUuid_ = other.fileUuid_;
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                // A zero annotationParamIdx is skipped for the same reason.
                if (other.getAnnotationParamIdx() != 0) {
                    setAnnotationParamIdx(other.getAnnotationParamIdx());
                }
                // The nested message is merged only when the other side marks it present.
                if (other.hasServiceInvocationPB()) {
                    mergeServiceInvocationPB(other.getServiceInvocationPB());
                }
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
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Tags: 10 filePath, 16 startByte as varint, 26 fileUuid, 32
                        // annotationParamIdx as varint, 42 the nested message. Repeated scalars
                        // overwrite, while a repeated field 5 merges.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                filePath_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 16: {
                                // readInt64 reads a full 64-bit varint, up to ten bytes.
                                startByte_ = input.readInt64();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 16
                            case 26: {
                                fileUuid_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 26
                            case 32: {
                                annotationParamIdx_ = input.readInt32();
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 32
                            case 42: {
                                // Merges into the nested builder obtained from the field builder,
                                // then marks bit 0x10.
                                input.readMessage(
                                        getServiceInvocationPBFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000010;
                                break;
                            } // case 42
                            default: {
                                // Unknown numbers are kept for re-serialization; only an end-group
                                // tag ends the loop.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Restores a wrapped IOException.
                    throw e.unwrapIOException();
                } finally {
                    // Notifies the parent on both success and failure.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Builder presence mask with five bits, read by buildPartial0.
             */
            private int bitField0_;

            private Object filePath_ = "";
            /**
             * <code>string filePath = 1;</code>
             * @return The filePath.
             */
            public String getFilePath() {
                // Lazy decoding with caching.
                Object ref = filePath_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    filePath_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>string filePath = 1;</code>
             * @return The bytes for filePath.
             */
            public ByteString
            getFilePathBytes() {
                // Lazy encoding with caching.
                Object ref = filePath_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    filePath_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>string filePath = 1;</code>
             * @param value The filePath to set.
             * @return This builder for chaining.
             */
            public Builder setFilePath(
                    String value) {
                // Null is rejected; empty text marks the field set but is not written.
                if (value == null) { throw new NullPointerException(); }
                filePath_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>string filePath = 1;</code>
             * @return This builder for chaining.
             */
            public Builder clearFilePath() {
                // Restores the default empty path and clears bit 0x1.
                filePath_ = getDefaultInstance().getFilePath();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
                return this;
            }
            /**
             * <code>string filePath = 1;</code>
             * @param value The bytes for filePath to set.
             * @return This builder for chaining.
             */
            public Builder setFilePathBytes(
                    ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // Rejects invalid UTF-8 before storing.
                checkByteStringIsUtf8(value);
                filePath_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * Builder copy of startByte, copied out only when bit 0x2 is set.
             */
            private long startByte_;
            /**
             * <code>int64 startByte = 2;</code>
             * @return The startByte.
             */
            @Override
            public long getStartByte() {
                return startByte_;
            }
            /**
             * <code>int64 startByte = 2;</code>
             * @param value The startByte to set.
             * @return This builder for chaining.
             */
            public Builder setStartByte(long value) {

                // Any long is accepted; a negative value is stored as is and later written as a
                // ten-byte varint.
                startByte_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * <code>int64 startByte = 2;</code>
             * @return This builder for chaining.
             */
            public Builder clearStartByte() {
                // Clears bit 0x2 and resets the value to 0.
                bitField0_ = (bitField0_ & ~0x00000002);
                startByte_ = 0L;
                onChanged();
                return this;
            }

            private Object fileUuid_ = "";
            /**
             * <code>string fileUuid = 3;</code>
             * @return The fileUuid.
             */
            public String getFileUuid() {
                // Lazy decoding of fileUuid with caching.
                Object ref = fileUuid_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    fileUuid_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>string fileUuid = 3;</code>
             * @return The bytes for fileUuid.
             */
            public ByteString
            getFileUuidBytes() {
                // Lazy encoding of fileUuid with caching.
                Object ref = fileUuid_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    fileUuid_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>string fileUuid = 3;</code>
             * @param value The fileUuid to set.
             * @return This builder for chaining.
             */
            public Builder setFileUuid(
                    String value) {
                // Null is rejected; sets bit 0x4.
                if (value == null) { throw new NullPointerException(); }
                fileUuid_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * <code>string fileUuid = 3;</code>
             * @return This builder for chaining.
             */
            public Builder clearFileUuid() {
                // Restores the default empty value and clears bit 0x4.
                fileUuid_ = getDefaultInstance().getFileUuid();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
                return this;
            }
            /**
             * <code>string fileUuid = 3;</code>
             * @param value The bytes for fileUuid to set.
             * @return This builder for chaining.
             */
            public Builder setFileUuidBytes(
                    ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // UTF-8 is validated before the bytes are kept.
                checkByteStringIsUtf8(value);
                fileUuid_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            private int annotationParamIdx_;
            /**
             * <code>int32 annotationParamIdx = 4;</code>
             * @return The annotationParamIdx.
             */
            @Override
            public int getAnnotationParamIdx() {
                return annotationParamIdx_;
            }
            /**
             * <code>int32 annotationParamIdx = 4;</code>
             * @param value The annotationParamIdx to set.
             * @return This builder for chaining.
             */
            public Builder setAnnotationParamIdx(int value) {

                // Any int is accepted and sets bit 0x8.
                annotationParamIdx_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }
            /**
             * <code>int32 annotationParamIdx = 4;</code>
             * @return This builder for chaining.
             */
            public Builder clearAnnotationParamIdx() {
                // Clears bit 0x8 and resets the value to 0.
                bitField0_ = (bitField0_ & ~0x00000008);
                annotationParamIdx_ = 0;
                onChanged();
                return this;
            }

            /**
             * Plain holder for the nested value until a field builder takes over, after which it
             * is null.
             */
            private ServiceInvocationPB serviceInvocationPB_;
            private SingleFieldBuilderV3<
                    ServiceInvocationPB, ServiceInvocationPB.Builder, ServiceInvocationPBOrBuilder> serviceInvocationPBBuilder_;
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
             * @return Whether the serviceInvocationPB field is set.
             */
            public boolean hasServiceInvocationPB() {
                // Builder presence uses bit 0x10, which buildPartial0 maps to the message's bit
                // 0x1.
                return ((bitField0_ & 0x00000010) != 0);
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
             * @return The serviceInvocationPB.
             */
            public ServiceInvocationPB getServiceInvocationPB() {
                // Reads from whichever holder owns the value; an absent value reads as the default
                // instance.
                if (serviceInvocationPBBuilder_ == null) {
                    return serviceInvocationPB_ == null ? ServiceInvocationPB.getDefaultInstance() : serviceInvocationPB_;
                } else {
                    return serviceInvocationPBBuilder_.getMessage();
                }
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
             */
            public Builder setServiceInvocationPB(ServiceInvocationPB value) {
                // Null is rejected on the plain path; on the field-builder path the value replaces
                // that builder's content.
                if (serviceInvocationPBBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    serviceInvocationPB_ = value;
                } else {
                    serviceInvocationPBBuilder_.setMessage(value);
                }
                // Presence is set on both paths, even for an empty message.
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
             */
            public Builder setServiceInvocationPB(
                    ServiceInvocationPB.Builder builderForValue) {
                if (serviceInvocationPBBuilder_ == null) {
                    // The argument builder is built now, so later edits to it are not seen here.
                    serviceInvocationPB_ = builderForValue.build();
                } else {
                    serviceInvocationPBBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
             */
            public Builder mergeServiceInvocationPB(ServiceInvocationPB value) {
                if (serviceInvocationPBBuilder_ == null) {
                    // Merges only into present, non-default content; otherwise the incoming value
                    // is stored directly.
                    if (((bitField0_ & 0x00000010) != 0) &&
                            serviceInvocationPB_ != null &&
                            serviceInvocationPB_ != ServiceInvocationPB.getDefaultInstance()) {
                        // Creates the field builder seeded with the current value, sets bit 0x10,
                        // and merges there.
                        getServiceInvocationPBBuilder().mergeFrom(value);
                    } else {
                        serviceInvocationPB_ = value;
                    }
                } else {
                    serviceInvocationPBBuilder_.mergeFrom(value);
                }
                // On the plain path this sets the bit; on the merge path the bit was already set
                // by getServiceInvocationPBBuilder.
                if (serviceInvocationPB_ != null) {
                    bitField0_ |= 0x00000010;
                    onChanged();
                }
                return this;
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
             */
            public Builder clearServiceInvocationPB() {
                // Clears the bit and both holders, disposing any field builder.
                bitField0_ = (bitField0_ & ~0x00000010);
                serviceInvocationPB_ = null;
                if (serviceInvocationPBBuilder_ != null) {
                    serviceInvocationPBBuilder_.dispose();
                    serviceInvocationPBBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
             */
            public ServiceInvocationPB.Builder getServiceInvocationPBBuilder() {
                // Marks the field present as soon as the nested builder is requested.
                bitField0_ |= 0x00000010;
                onChanged();
                return getServiceInvocationPBFieldBuilder().getBuilder();
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
             */
            public ServiceInvocationPBOrBuilder getServiceInvocationPBOrBuilder() {
                // Prefers the live field builder view, which includes edits that have not yet been
                // built.
                if (serviceInvocationPBBuilder_ != null) {
                    return serviceInvocationPBBuilder_.getMessageOrBuilder();
                } else {
                    return serviceInvocationPB_ == null ?
                            ServiceInvocationPB.getDefaultInstance() : serviceInvocationPB_;
                }
            }
            /**
             * <code>.metro.protobuf.ServiceInvocationPB serviceInvocationPB = 5;</code>
             */
            private SingleFieldBuilderV3<
                    ServiceInvocationPB, ServiceInvocationPB.Builder, ServiceInvocationPBOrBuilder>
            getServiceInvocationPBFieldBuilder() {
                if (serviceInvocationPBBuilder_ == null) {
                    // Seeded with the current value, or with the default instance when the field
                    // is absent.
                    serviceInvocationPBBuilder_ = new SingleFieldBuilderV3<
                            ServiceInvocationPB, ServiceInvocationPB.Builder, ServiceInvocationPBOrBuilder>(
                            getServiceInvocationPB(),
                            getParentForChildren(),
                            isClean());
                    // The plain holder is cleared so the field builder is the single owner.
                    serviceInvocationPB_ = null;
                }
                return serviceInvocationPBBuilder_;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:metro.protobuf.PartialFileStreamInvocationPB)
        }

        // @@protoc_insertion_point(class_scope:metro.protobuf.PartialFileStreamInvocationPB)
        private static final PartialFileStreamInvocationPB DEFAULT_INSTANCE;
        static {
            // Default instance with empty strings, zero numbers and no nested message.
            DEFAULT_INSTANCE = new PartialFileStreamInvocationPB();
        }

        public static PartialFileStreamInvocationPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<PartialFileStreamInvocationPB>
                PARSER = new AbstractParser<PartialFileStreamInvocationPB>() {
            @Override
            public PartialFileStreamInvocationPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Fresh builder per parse call; failures carry the partial message.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Converted so the parser reports one exception type.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // Returned without an initialization check.
                return builder.buildPartial();
            }
        };

        public static Parser<PartialFileStreamInvocationPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<PartialFileStreamInvocationPB> getParserForType() {
            return PARSER;
        }

        @Override
        public PartialFileStreamInvocationPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Per-message descriptors and accessor tables, assigned once in the static block below and
     * read by the nested types' getDescriptor and internalGetFieldAccessorTable.
     */
    private static final Descriptors.Descriptor
            internal_static_metro_protobuf_FileStreamAwarePB_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_metro_protobuf_FileStreamAwarePB_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_metro_protobuf_SimpleStreamAwarePB_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_metro_protobuf_SimpleStreamAwarePB_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_metro_protobuf_FileStreamInvocationPB_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_metro_protobuf_FileStreamInvocationPB_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_metro_protobuf_PartialFileStreamInvocationPB_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_metro_protobuf_PartialFileStreamInvocationPB_fieldAccessorTable;

    /**
     * Returns the file descriptor built in the static initializer; descriptors of other files that
     * depend on this one call it.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
    /**
     * Assigned exactly once, in the static block that follows.
     */
    private static  Descriptors.FileDescriptor
            descriptor;
    static {
        // Holds this file's serialized descriptor as escaped string pieces; only the runtime
        // interprets it.
        String[] descriptorData = {
                "\n&metro/protobuf/file_stream_aware.proto\022\016metro.pr" +
                        "otobuf\032\'metro/protobuf/service_invocation" +
                        ".proto\"\207\002\n\021FileStreamAwarePB\022B\n\023simpleStre" +
                        "amAwarePB\030\001 \001(\0132#.metro.protobuf.SimpleS" +
                        "treamAwarePBH\000\022H\n\026fileStreamInvocationPB" +
                        "\030\002 \001(\0132&.metro.protobuf.FileStreamInvocat" +
                        "ionPBH\000\022V\n\035partialFileStreamInvocationPB\030" +
                        "\003 \001(\0132-.metro.protobuf.PartialFileStreamI" +
                        "nvocationPBH\000B\014\n\nfileHeader\"M\n\023SimpleStr" +
                        "eamAwarePB\022\020\n\010filePath\030\001 \001(\t\022\022\n\ndownload" +
                        "Id\030\002 \001(\005\022\020\n\010fileName\030\003 \001(\t\"\210\001\n\026FileStre" +
                        "amInvocationPB\022\020\n\010filePath\030\001 \001(\t\022\032\n\022anno" +
                        "tationParamIdx\030\002 \001(\005\022@\n\023serviceInvocatio" +
                        "nPB\030\003 \001(\0132#.metro.protobuf.ServiceInvocat" +
                        "ionPB\"\264\001\n\035PartialFileStreamInvocationPB\022" +
                        "\020\n\010filePath\030\001 \001(\t\022\021\n\tstartByte\030\002 \001(\003\022\020\n\010f" +
                        "ileUuid\030\003 \001(\t\022\032\n\022annotationParamIdx\030\004 \001(" +
                        "\005\022@\n\023serviceInvocationPB\030\005 \001(\0132#.metro.pr" +
                        "otobuf.ServiceInvocationPBBE\n-com.inducti" +
                        "veautomation.metro.protocolbuffersB\024File" +
                        "StreamAwareProtob\006proto3"
        };
        // Builds the file descriptor with ServiceInvocationProto's descriptor as its only
        // dependency, so that class is initialized first and its message types can be referenced
        // by field 3 and field 5.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[] {
                                ServiceInvocationProto.getDescriptor(),
                        });
        // Message types are fetched by position: 0 FileStreamAwarePB, 1 SimpleStreamAwarePB, 2
        // FileStreamInvocationPB, 3 PartialFileStreamInvocationPB; these indexes must match the
        // order of messages inside the serialized descriptor.
        internal_static_metro_protobuf_FileStreamAwarePB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // Accessor names are camel-case field names from which the table finds methods such as
        // getSimpleStreamAwarePB and hasSimpleStreamAwarePB; the trailing "FileHeader" names the
        // oneof, matching getFileHeaderCase and clearFileHeader.
        internal_static_metro_protobuf_FileStreamAwarePB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_metro_protobuf_FileStreamAwarePB_descriptor,
                new String[] { "SimpleStreamAwarePB", "FileStreamInvocationPB", "PartialFileStreamInvocationPB", "FileHeader", });
        internal_static_metro_protobuf_SimpleStreamAwarePB_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // Three scalar accessor names, matching getFilePath, getDownloadId and getFileName.
        internal_static_metro_protobuf_SimpleStreamAwarePB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_metro_protobuf_SimpleStreamAwarePB_descriptor,
                new String[] { "FilePath", "DownloadId", "FileName", });
        internal_static_metro_protobuf_FileStreamInvocationPB_descriptor =
                getDescriptor().getMessageTypes().get(2);
        // Two scalars and one nested message, matching the getters and has method of
        // FileStreamInvocationPB.
        internal_static_metro_protobuf_FileStreamInvocationPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_metro_protobuf_FileStreamInvocationPB_descriptor,
                new String[] { "FilePath", "AnnotationParamIdx", "ServiceInvocationPB", });
        internal_static_metro_protobuf_PartialFileStreamInvocationPB_descriptor =
                getDescriptor().getMessageTypes().get(3);
        // Five accessor names in field-number order, from filePath at 1 to serviceInvocationPB at
        // 5.
        internal_static_metro_protobuf_PartialFileStreamInvocationPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_metro_protobuf_PartialFileStreamInvocationPB_descriptor,
                new String[] { "FilePath", "StartByte", "FileUuid", "AnnotationParamIdx", "ServiceInvocationPB", });
        // Calls the dependency's getDescriptor once more, so ServiceInvocationProto's static setup
        // has run by the time this initializer completes.
        ServiceInvocationProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
