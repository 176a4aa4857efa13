/*
 * Defines the ServiceResponsePB protocol buffer message, a reply that can carry an Any result, an
 * error string, a nested ExceptionPB, raw result bytes and a codec name, all five optional. The
 * immutable message is read through the ServiceResponsePBOrBuilder accessors, and its mutable
 * Builder is filled by setters, merges or wire parsing, then turned into a message by
 * buildPartial. Each class tracks field presence in its own bitField0_ word (0x1 result, 0x2
 * errMsg, 0x4 err, 0x8 javaSerializedResult, 0x10 serviceResponseCodec), and serialization,
 * equality and hashing only consider fields whose bit is set. PARSER decodes bytes by running a
 * fresh Builder's mergeFrom over a CodedInputStream. The outer static block builds the file
 * descriptor from embedded descriptor data and the Any and ExceptionProto descriptors; message and
 * builder bind to it through a field accessor table.
 */
package com.garvozo.metro.protocolbuffers;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.Any;
import com.google.protobuf.AnyOrBuilder;
import com.google.protobuf.AnyProto;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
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
 * Holder for the message type and its descriptor state; the private constructor below keeps it
 * from being instantiated.
 */
public final class ServiceResponseProto {

  private ServiceResponseProto() {
  }

  /**
   * Read accessors for {@code metro.protobuf.ServiceResponsePB}.
   */
  public interface ServiceResponsePBOrBuilder extends
      // @@protoc_insertion_point(interface_extends:metro.protobuf.ServiceResponsePB)
      MessageOrBuilder {

    /**
     * <code>optional .google.protobuf.Any result = 1;</code>
     * @return Whether the result field is set.
     */
    boolean hasResult();
    /**
     * <code>optional .google.protobuf.Any result = 1;</code>
     * @return The result.
     */
    Any getResult();
    /**
     * <code>optional .google.protobuf.Any result = 1;</code>
     */
    AnyOrBuilder getResultOrBuilder();

    /**
     * <code>optional string errMsg = 2;</code>
     * @return Whether the errMsg field is set.
     */
    boolean hasErrMsg();
    /**
     * <code>optional string errMsg = 2;</code>
     * @return The errMsg.
     */
    String getErrMsg();
    /**
     * <code>optional string errMsg = 2;</code>
     * @return The bytes for errMsg.
     */
    ByteString
        getErrMsgBytes();

    /**
     * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
     * @return Whether the err field is set.
     */
    boolean hasErr();
    /**
     * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
     * @return The err.
     */
    ExceptionProto.ExceptionPB getErr();
    /**
     * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
     */
    ExceptionProto.ExceptionPBOrBuilder getErrOrBuilder();

    /**
     * <code>optional bytes javaSerializedResult = 4;</code>
     * @return Whether the javaSerializedResult field is set.
     */
    boolean hasJavaSerializedResult();
    /**
     * <code>optional bytes javaSerializedResult = 4;</code>
     * @return The javaSerializedResult.
     */
    ByteString getJavaSerializedResult();

    /**
     * <code>optional string serviceResponseCodec = 5;</code>
     * @return Whether the serviceResponseCodec field is set.
     */
    boolean hasServiceResponseCodec();
    /**
     * <code>optional string serviceResponseCodec = 5;</code>
     * @return The serviceResponseCodec.
     */
    String getServiceResponseCodec();
    /**
     * <code>optional string serviceResponseCodec = 5;</code>
     * @return The bytes for serviceResponseCodec.
     */
    ByteString
        getServiceResponseCodecBytes();
  }
  /**
   * Protobuf type {@code metro.protobuf.ServiceResponsePB}
   */
  public static final class ServiceResponsePB extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:metro.protobuf.ServiceResponsePB)
      ServiceResponsePBOrBuilder {
  /**
   * Fixed serialization version so the Java-serialized form of this message does not depend on
   * class layout details.
   */
  private static final long serialVersionUID = 0L;
    // Use ServiceResponsePB.newBuilder() to construct.
    private ServiceResponsePB(GeneratedMessageV3.Builder<?> builder) {
      // Leaves every field at its declared initial value; Builder.buildPartial0 then copies in
      // only the fields whose presence bits are set.
      super(builder);
    }
    /**
     * Produces the empty message used for DEFAULT_INSTANCE and newInstance, with strings "" and
     * bytes empty so the getters never return null.
     */
    private ServiceResponsePB() {
      errMsg_ = "";
      javaSerializedResult_ = ByteString.EMPTY;
      serviceResponseCodec_ = "";
    }

    /**
     * Returns a fresh empty message when the protobuf runtime needs a new instance of this type.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new ServiceResponsePB();
    }

    /**
     * Returns the message descriptor assigned in the outer static initializer, so it is valid once
     * ServiceResponseProto has been loaded.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return ServiceResponseProto.internal_static_metro_protobuf_ServiceResponsePB_descriptor;
    }

    /**
     * Binds the reflective accessor table to this class and its Builder on first use; later calls
     * find it already initialized.
     */
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ServiceResponseProto.internal_static_metro_protobuf_ServiceResponsePB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ServiceResponsePB.class, ServiceResponsePB.Builder.class);
    }

    /**
     * Presence bits for the five fields. A field set to its default still counts as present, e.g.
     * setting errMsg to "" makes hasErrMsg true and errMsg is then written on the wire.
     */
    private int bitField0_;
    public static final int RESULT_FIELD_NUMBER = 1;
    /**
     * Null when the field was never set; the getters substitute Any's default instance so callers
     * never see null.
     */
    private Any result_;
    /**
     * <code>optional .google.protobuf.Any result = 1;</code>
     * @return Whether the result field is set.
     */
    @Override
    public boolean hasResult() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional .google.protobuf.Any result = 1;</code>
     * @return The result.
     */
    @Override
    public Any getResult() {
      // Gives the empty Any when unset, so use hasResult to tell unset apart from an empty result.
      return result_ == null ? Any.getDefaultInstance() : result_;
    }
    /**
     * <code>optional .google.protobuf.Any result = 1;</code>
     */
    @Override
    public AnyOrBuilder getResultOrBuilder() {
      return result_ == null ? (AnyOrBuilder) Any.getDefaultInstance() : (AnyOrBuilder) result_;
    }

    public static final int ERRMSG_FIELD_NUMBER = 2;
    /**
     * Holds either a String or a ByteString; the getters swap in the converted form, and volatile
     * makes that swap visible to other threads reading the same message.
     */
    private volatile Object errMsg_ = "";
    /**
     * <code>optional string errMsg = 2;</code>
     * @return Whether the errMsg field is set.
     */
    @Override
    public boolean hasErrMsg() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional string errMsg = 2;</code>
     * @return The errMsg.
     */
    @Override
    public String getErrMsg() {
      // Decodes the UTF-8 bytes once and caches the String in place of the ByteString, so repeated
      // calls do not decode again.
      Object ref = errMsg_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        errMsg_ = s;
        return s;
      }
    }
    /**
     * <code>optional string errMsg = 2;</code>
     * @return The bytes for errMsg.
     */
    @Override
    public ByteString
        getErrMsgBytes() {
      // Encodes the String to UTF-8 and caches the ByteString, so the field moves between its two
      // forms depending on which getter was called last.
      Object ref = errMsg_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        errMsg_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int ERR_FIELD_NUMBER = 3;
    /**
     * Null when unset; getErr and getErrOrBuilder return ExceptionPB's default instance instead.
     */
    private ExceptionProto.ExceptionPB err_;
    /**
     * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
     * @return Whether the err field is set.
     */
    @Override
    public boolean hasErr() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
     * @return The err.
     */
    @Override
    public ExceptionProto.ExceptionPB getErr() {
      return err_ == null ? ExceptionProto.ExceptionPB.getDefaultInstance() : err_;
    }
    /**
     * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
     */
    @Override
    public ExceptionProto.ExceptionPBOrBuilder getErrOrBuilder() {
      // The message itself serves as the read-only view, since a built ExceptionPB implements its
      // own OrBuilder interface.
      return err_ == null ? ExceptionProto.ExceptionPB.getDefaultInstance() : err_;
    }

    public static final int JAVASERIALIZEDRESULT_FIELD_NUMBER = 4;
    /**
     * Never null: starts as ByteString.EMPTY and is only replaced by a non-null value copied from
     * the Builder.
     */
    private ByteString javaSerializedResult_ = ByteString.EMPTY;
    /**
     * <code>optional bytes javaSerializedResult = 4;</code>
     * @return Whether the javaSerializedResult field is set.
     */
    @Override
    public boolean hasJavaSerializedResult() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional bytes javaSerializedResult = 4;</code>
     * @return The javaSerializedResult.
     */
    @Override
    public ByteString getJavaSerializedResult() {
      // Returns the empty ByteString when unset, so hasJavaSerializedResult is the only way to
      // tell unset from an empty payload.
      return javaSerializedResult_;
    }

    public static final int SERVICERESPONSECODEC_FIELD_NUMBER = 5;
    /**
     * Same String-or-ByteString caching scheme as errMsg_.
     */
    private volatile Object serviceResponseCodec_ = "";
    /**
     * <code>optional string serviceResponseCodec = 5;</code>
     * @return Whether the serviceResponseCodec field is set.
     */
    @Override
    public boolean hasServiceResponseCodec() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>optional string serviceResponseCodec = 5;</code>
     * @return The serviceResponseCodec.
     */
    @Override
    public String getServiceResponseCodec() {
      Object ref = serviceResponseCodec_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        serviceResponseCodec_ = s;
        return s;
      }
    }
    /**
     * <code>optional string serviceResponseCodec = 5;</code>
     * @return The bytes for serviceResponseCodec.
     */
    @Override
    public ByteString
        getServiceResponseCodecBytes() {
      Object ref = serviceResponseCodec_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        serviceResponseCodec_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Cache for isInitialized: -1 means not yet computed, 1 means initialized, 0 means not.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // No field is required, so the check has nothing to verify and caches 1; this method always
      // returns true.
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Writes only fields whose presence bits are set, in ascending field-number order, with
      // getResult supplying the default Any if the stored value is null.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeMessage(1, getResult());
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        // Accepts errMsg_ in either its String or ByteString form, so no conversion is forced
        // before writing.
        GeneratedMessageV3.writeString(output, 2, errMsg_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        output.writeMessage(3, getErr());
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        output.writeBytes(4, javaSerializedResult_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        GeneratedMessageV3.writeString(output, 5, serviceResponseCodec_);
      }
      // Fields this type does not recognise, kept from parsing, are written back after the known
      // ones so they survive a round trip.
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize is -1 until computed; the message is immutable, so the first result is cached
      // and reused.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        // computeMessageSize counts the tag, the length prefix and the nested message bytes,
        // matching what writeMessage emits.
        size += CodedOutputStream.computeMessageSize(1, getResult());
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += GeneratedMessageV3.computeStringSize(2, errMsg_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += CodedOutputStream.computeMessageSize(3, getErr());
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += CodedOutputStream.computeBytesSize(4, javaSerializedResult_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += GeneratedMessageV3.computeStringSize(5, serviceResponseCodec_);
      }
      // Unknown fields count toward the size because writeTo also emits them.
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      // Same reference is equal at once; another message type falls back to the generic
      // descriptor-based comparison in the superclass.
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof ServiceResponsePB)) {
        return super.equals(obj);
      }
      ServiceResponsePB other = (ServiceResponsePB) obj;

      // Presence is compared before values, so an unset errMsg and an errMsg set to "" are not
      // equal.
      if (hasResult() != other.hasResult()) return false;
      if (hasResult()) {
        if (!getResult()
            .equals(other.getResult())) return false;
      }
      if (hasErrMsg() != other.hasErrMsg()) return false;
      if (hasErrMsg()) {
        // Compares decoded Strings, so two messages holding errMsg in different internal forms
        // (String vs ByteString) still compare equal.
        if (!getErrMsg()
            .equals(other.getErrMsg())) return false;
      }
      if (hasErr() != other.hasErr()) return false;
      if (hasErr()) {
        if (!getErr()
            .equals(other.getErr())) return false;
      }
      if (hasJavaSerializedResult() != other.hasJavaSerializedResult()) return false;
      if (hasJavaSerializedResult()) {
        if (!getJavaSerializedResult()
            .equals(other.getJavaSerializedResult())) return false;
      }
      if (hasServiceResponseCodec() != other.hasServiceResponseCodec()) return false;
      if (hasServiceResponseCodec()) {
        if (!getServiceResponseCodec()
            .equals(other.getServiceResponseCodec())) return false;
      }
      // Unknown fields take part in equality, so messages that differ only in unrecognised fields
      // are not equal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // memoizedHashCode of 0 means not yet computed; a hash that itself works out to 0 is
      // recomputed on every call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Starts from 41 mixed with the descriptor hash, then for each present field folds in
      // 37*hash + field number and 53*hash + value hash, so presence alone changes the hash as
      // equals requires.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasResult()) {
        hash = (37 * hash) + RESULT_FIELD_NUMBER;
        hash = (53 * hash) + getResult().hashCode();
      }
      if (hasErrMsg()) {
        hash = (37 * hash) + ERRMSG_FIELD_NUMBER;
        hash = (53 * hash) + getErrMsg().hashCode();
      }
      if (hasErr()) {
        hash = (37 * hash) + ERR_FIELD_NUMBER;
        hash = (53 * hash) + getErr().hashCode();
      }
      if (hasJavaSerializedResult()) {
        hash = (37 * hash) + JAVASERIALIZEDRESULT_FIELD_NUMBER;
        hash = (53 * hash) + getJavaSerializedResult().hashCode();
      }
      if (hasServiceResponseCodec()) {
        hash = (37 * hash) + SERVICERESPONSECODEC_FIELD_NUMBER;
        hash = (53 * hash) + getServiceResponseCodec().hashCode();
      }
      // Unknown fields are folded in last, consistent with their role in equals.
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Each parseFrom overload hands the input to PARSER and throws InvalidProtocolBufferException
     * when the bytes are not a valid encoding of this message.
     */
    public static ServiceResponsePB parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ServiceResponsePB parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ServiceResponsePB parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ServiceResponsePB parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ServiceResponsePB parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ServiceResponsePB parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream-based parsing goes through parseWithIOException so an I/O failure from the stream
     * surfaces as an IOException rather than as a protocol error.
     */
    public static ServiceResponsePB parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static ServiceResponsePB parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then that many bytes, which lets several messages be read
     * one after another from one stream.
     */
    public static ServiceResponsePB parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    public static ServiceResponsePB parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Parses from a caller-positioned CodedInputStream, reading tags until the end of input.
     */
    public static ServiceResponsePB parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static ServiceResponsePB parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * toBuilder on the default instance yields an empty Builder without a merge.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(ServiceResponsePB prototype) {
      // Copies only the fields that are present in prototype into a new empty Builder.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so merging is skipped for it.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Builder attached to a parent builder, so edits here report changes upward through onChanged.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code metro.protobuf.ServiceResponsePB}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:metro.protobuf.ServiceResponsePB)
        ServiceResponsePBOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return ServiceResponseProto.internal_static_metro_protobuf_ServiceResponsePB_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return ServiceResponseProto.internal_static_metro_protobuf_ServiceResponsePB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ServiceResponsePB.class, ServiceResponsePB.Builder.class);
      }

      // Construct using com.garvozo.metro.protocolbuffers.ServiceResponseProto.ServiceResponsePB.newBuilder()
      private Builder() {
        // Creates the nested field builders eagerly only when the runtime flag checked below asks
        // for it; otherwise they are made lazily.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // alwaysUseFieldBuilders is a protobuf runtime flag; when set, the result and err field
        // builders exist from the start.
        if (ServiceResponsePB
                .alwaysUseFieldBuilders) {
          getResultFieldBuilder();
          getErrFieldBuilder();
        }
      }
      @Override
      public Builder clear() {
        // Resets unknown fields via super, then every presence bit and value; nested field
        // builders are disposed so they stop reporting to this Builder.
        super.clear();
        bitField0_ = 0;
        result_ = null;
        if (resultBuilder_ != null) {
          resultBuilder_.dispose();
          resultBuilder_ = null;
        }
        errMsg_ = "";
        err_ = null;
        if (errBuilder_ != null) {
          errBuilder_.dispose();
          errBuilder_ = null;
        }
        javaSerializedResult_ = ByteString.EMPTY;
        serviceResponseCodec_ = "";
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return ServiceResponseProto.internal_static_metro_protobuf_ServiceResponsePB_descriptor;
      }

      @Override
      public ServiceResponsePB getDefaultInstanceForType() {
        return ServiceResponsePB.getDefaultInstance();
      }

      @Override
      public ServiceResponsePB build() {
        // Fails with an UninitializedMessageException only if the result is not initialized, which
        // cannot happen here because isInitialized always returns true.
        ServiceResponsePB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public ServiceResponsePB buildPartial() {
        // Skips the copy step when no presence bit is set, leaving the new message with all
        // default values.
        ServiceResponsePB result = new ServiceResponsePB(this);
        if (bitField0_ != 0) { buildPartial0(result); }
        // Notifies the base Builder that a message was built from its current state.
        onBuilt();
        return result;
      }

      /**
       * Copies each present field into the new message and mirrors its bit. Example: bitField0_ =
       * 0x5 copies result and err and sets result.bitField0_ to 0x5, leaving errMsg at "".
       */
      private void buildPartial0(ServiceResponsePB result) {
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          // When a nested builder exists it holds the value (result_ was nulled when it was
          // created), so its build() is used instead of result_.
          result.result_ = resultBuilder_ == null
              ? result_
              : resultBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.errMsg_ = errMsg_;
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.err_ = errBuilder_ == null
              ? err_
              : errBuilder_.build();
          to_bitField0_ |= 0x00000004;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.javaSerializedResult_ = javaSerializedResult_;
          to_bitField0_ |= 0x00000008;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          result.serviceResponseCodec_ = serviceResponseCodec_;
          to_bitField0_ |= 0x00000010;
        }
        // ORs rather than assigns, since the message's bits start at zero anyway.
        result.bitField0_ |= to_bitField0_;
      }

      @Override
      public Builder clone() {
        // These overrides only narrow the return type to this Builder so calls can be chained
        // without casts.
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
        // Uses the typed field-by-field merge when possible; any other Message goes through the
        // superclass's descriptor-driven merge.
        if (other instanceof ServiceResponsePB) {
          return mergeFrom((ServiceResponsePB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(ServiceResponsePB other) {
        // Merging the default instance would change nothing, so it returns at once.
        if (other == ServiceResponsePB.getDefaultInstance()) return this;
        if (other.hasResult()) {
          // Message fields merge recursively, while string and bytes fields replace. Example: this
          // errMsg "a" merged with other errMsg "b" gives "b", but two result Any values are
          // combined field by field.
          mergeResult(other.getResult());
        }
        if (other.hasErrMsg()) {
          // Copies the raw String or ByteString object, avoiding a decode or encode.
          errMsg_ = other.errMsg_;
          bitField0_ |= 0x00000002;
          onChanged();
        }
        if (other.hasErr()) {
          mergeErr(other.getErr());
        }
        if (other.hasJavaSerializedResult()) {
          setJavaSerializedResult(other.getJavaSerializedResult());
        }
        if (other.hasServiceResponseCodec()) {
          serviceResponseCodec_ = other.serviceResponseCodec_;
          bitField0_ |= 0x00000010;
          onChanged();
        }
        // Unknown fields from other are merged into this Builder's set.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // No required fields, so the builder always reports itself initialized.
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // A null registry is rejected before any input is consumed.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          // Loops until readTag returns 0 at the end of input or an end-group tag is met. Each tag
          // is fieldNumber * 8 + wireType, so field 1 length-delimited is 1*8+2 = 10, field 2 is
          // 18, and so on up to field 5 at 42.
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                // Reads into the nested builder's existing contents, so if field 1 appears twice
                // in the input the two values are merged rather than the second replacing the
                // first.
                input.readMessage(
                    getResultFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              case 18: {
                // Throws InvalidProtocolBufferException if the bytes are not valid UTF-8; a later
                // occurrence of the same field replaces this value.
                errMsg_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000002;
                break;
              } // case 18
              case 26: {
                input.readMessage(
                    getErrFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000004;
                break;
              } // case 26
              case 34: {
                // Last occurrence wins for the bytes field.
                javaSerializedResult_ = input.readBytes();
                bitField0_ |= 0x00000008;
                break;
              } // case 34
              case 42: {
                serviceResponseCodec_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000010;
                break;
              } // case 42
              default: {
                // Unrecognised fields are kept in the unknown field set; a false return marks an
                // end-group tag, which ends this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (InvalidProtocolBufferException e) {
          // If the protocol exception wraps an underlying IOException, that IOException is thrown
          // instead.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so the parent is notified; fields read before the
          // failure stay in this Builder.
          onChanged();
        } // finally
        return this;
      }
      /**
       * The Builder's own presence bits, using the same layout as the message's bitField0_.
       */
      private int bitField0_;

      /**
       * At most one of result_ and resultBuilder_ holds the value: once resultBuilder_ exists,
       * result_ is set to null and the nested builder is the source of truth.
       */
      private Any result_;
      private SingleFieldBuilderV3<
          Any, Any.Builder, AnyOrBuilder> resultBuilder_;
      /**
       * <code>optional .google.protobuf.Any result = 1;</code>
       * @return Whether the result field is set.
       */
      public boolean hasResult() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>optional .google.protobuf.Any result = 1;</code>
       * @return The result.
       */
      public Any getResult() {
        if (resultBuilder_ == null) {
          return result_ == null ? Any.getDefaultInstance() : result_;
        } else {
          // With a nested builder in use, the current value is whatever that builder would build.
          return resultBuilder_.getMessage();
        }
      }
      /**
       * <code>optional .google.protobuf.Any result = 1;</code>
       */
      public Builder setResult(Any value) {
        // null is rejected here when no nested builder exists; otherwise the value is handed to
        // the nested builder.
        if (resultBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          result_ = value;
        } else {
          resultBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>optional .google.protobuf.Any result = 1;</code>
       */
      public Builder setResult(
          Any.Builder builderForValue) {
        if (resultBuilder_ == null) {
          // build() takes a snapshot, so later changes to builderForValue do not affect this
          // Builder.
          result_ = builderForValue.build();
        } else {
          resultBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>optional .google.protobuf.Any result = 1;</code>
       */
      public Builder mergeResult(Any value) {
        // If a non-default result is already present it is merged into, field by field, through
        // the nested builder; otherwise value simply replaces it. Example: with nothing set,
        // result_ becomes value as is.
        if (resultBuilder_ == null) {
          if (((bitField0_ & 0x00000001) != 0) &&
            result_ != null &&
            result_ != Any.getDefaultInstance()) {
            getResultBuilder().mergeFrom(value);
          } else {
            result_ = value;
          }
        } else {
          resultBuilder_.mergeFrom(value);
        }
        if (result_ != null) {
          bitField0_ |= 0x00000001;
          onChanged();
        }
        return this;
      }
      /**
       * <code>optional .google.protobuf.Any result = 1;</code>
       */
      public Builder clearResult() {
        // Clears the bit, drops the value and disposes any nested builder, so a later
        // getResultBuilder starts from the default Any.
        bitField0_ = (bitField0_ & ~0x00000001);
        result_ = null;
        if (resultBuilder_ != null) {
          resultBuilder_.dispose();
          resultBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>optional .google.protobuf.Any result = 1;</code>
       */
      public Any.Builder getResultBuilder() {
        // Marks the field present even if the caller never edits the returned builder, so an empty
        // Any will be written for field 1.
        bitField0_ |= 0x00000001;
        onChanged();
        return getResultFieldBuilder().getBuilder();
      }
      /**
       * <code>optional .google.protobuf.Any result = 1;</code>
       */
      public AnyOrBuilder getResultOrBuilder() {
        // Returns a live view from the nested builder when one exists, otherwise the stored value
        // or the default Any.
        if (resultBuilder_ != null) {
          return resultBuilder_.getMessageOrBuilder();
        } else {
          return result_ == null ?
              (AnyOrBuilder) Any.getDefaultInstance() : (AnyOrBuilder) result_;
        }
      }
      /**
       * <code>optional .google.protobuf.Any result = 1;</code>
       */
      private SingleFieldBuilderV3<
          Any, Any.Builder, AnyOrBuilder>
          getResultFieldBuilder() {
        // Creates the nested builder lazily, seeded with the current value and linked to this
        // Builder's parent chain; result_ is then nulled because the nested builder now owns the
        // value.
        if (resultBuilder_ == null) {
          resultBuilder_ = new SingleFieldBuilderV3<>(
                  getResult(),
                  getParentForChildren(),
                  isClean());
          result_ = null;
        }
        return resultBuilder_;
      }

      /**
       * Holds a String after setErrMsg or parsing, or a ByteString after setErrMsgBytes or
       * getErrMsgBytes.
       */
      private Object errMsg_ = "";
      /**
       * <code>optional string errMsg = 2;</code>
       * @return Whether the errMsg field is set.
       */
      public boolean hasErrMsg() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>optional string errMsg = 2;</code>
       * @return The errMsg.
       */
      public String getErrMsg() {
        // Decodes and caches a String if the field currently holds bytes.
        Object ref = errMsg_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          errMsg_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string errMsg = 2;</code>
       * @return The bytes for errMsg.
       */
      public ByteString
          getErrMsgBytes() {
        // Encodes and caches a ByteString if the field currently holds a String.
        Object ref = errMsg_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          errMsg_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string errMsg = 2;</code>
       * @param value The errMsg to set.
       * @return This builder for chaining.
       */
      public Builder setErrMsg(
          String value) {
        // null is rejected; use clearErrMsg to unset the field.
        if (value == null) { throw new NullPointerException(); }
        errMsg_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>optional string errMsg = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearErrMsg() {
        // Restores "" from the default instance and clears the presence bit, so hasErrMsg becomes
        // false.
        errMsg_ = getDefaultInstance().getErrMsg();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
        return this;
      }
      /**
       * <code>optional string errMsg = 2;</code>
       * @param value The bytes for errMsg to set.
       * @return This builder for chaining.
       */
      public Builder setErrMsgBytes(
          ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        // Bytes that are not valid UTF-8 are rejected with an exception before being stored.
        checkByteStringIsUtf8(value);
        errMsg_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }

      /**
       * Same ownership rule as result_: once errBuilder_ exists, err_ is null and errBuilder_
       * holds the value.
       */
      private ExceptionProto.ExceptionPB err_;
      private SingleFieldBuilderV3<
          ExceptionProto.ExceptionPB, ExceptionProto.ExceptionPB.Builder, ExceptionProto.ExceptionPBOrBuilder> errBuilder_;
      /**
       * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
       * @return Whether the err field is set.
       */
      public boolean hasErr() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
       * @return The err.
       */
      public ExceptionProto.ExceptionPB getErr() {
        // Without a nested builder the stored value is returned, or ExceptionPB's default instance
        // when unset.
        if (errBuilder_ == null) {
          return err_ == null ? ExceptionProto.ExceptionPB.getDefaultInstance() : err_;
        } else {
          return errBuilder_.getMessage();
        }
      }
      /**
       * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
       */
      public Builder setErr(ExceptionProto.ExceptionPB value) {
        // null is rejected when no nested builder exists; otherwise the value goes to the nested
        // builder.
        if (errBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          err_ = value;
        } else {
          errBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
       */
      public Builder setErr(
          ExceptionProto.ExceptionPB.Builder builderForValue) {
        if (errBuilder_ == null) {
          // Builds a snapshot of builderForValue, so later edits to it are not seen here.
          err_ = builderForValue.build();
        } else {
          errBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
       */
      public Builder mergeErr(ExceptionProto.ExceptionPB value) {
        // Merges into an existing non-default err through the nested builder; otherwise value
        // replaces it outright.
        if (errBuilder_ == null) {
          if (((bitField0_ & 0x00000004) != 0) &&
            err_ != null &&
            err_ != ExceptionProto.ExceptionPB.getDefaultInstance()) {
            getErrBuilder().mergeFrom(value);
          } else {
            err_ = value;
          }
        } else {
          errBuilder_.mergeFrom(value);
        }
        if (err_ != null) {
          bitField0_ |= 0x00000004;
          onChanged();
        }
        return this;
      }
      /**
       * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
       */
      public Builder clearErr() {
        // Clears the bit, drops the value and disposes any nested builder.
        bitField0_ = (bitField0_ & ~0x00000004);
        err_ = null;
        if (errBuilder_ != null) {
          errBuilder_.dispose();
          errBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
       */
      public ExceptionProto.ExceptionPB.Builder getErrBuilder() {
        // Marks err present even if the returned builder is never edited, so an empty ExceptionPB
        // is written for field 3.
        bitField0_ |= 0x00000004;
        onChanged();
        return getErrFieldBuilder().getBuilder();
      }
      /**
       * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
       */
      public ExceptionProto.ExceptionPBOrBuilder getErrOrBuilder() {
        // Live view from the nested builder if present, else the stored or default ExceptionPB.
        if (errBuilder_ != null) {
          return errBuilder_.getMessageOrBuilder();
        } else {
          return err_ == null ?
              ExceptionProto.ExceptionPB.getDefaultInstance() : err_;
        }
      }
      /**
       * <code>optional .metro.protobuf.ExceptionPB err = 3;</code>
       */
      private SingleFieldBuilderV3<
          ExceptionProto.ExceptionPB, ExceptionProto.ExceptionPB.Builder, ExceptionProto.ExceptionPBOrBuilder>
          getErrFieldBuilder() {
        // Lazily creates the nested builder from the current err value and nulls err_ so only the
        // nested builder holds it.
        if (errBuilder_ == null) {
          errBuilder_ = new SingleFieldBuilderV3<>(
                  getErr(),
                  getParentForChildren(),
                  isClean());
          err_ = null;
        }
        return errBuilder_;
      }

      /**
       * Never null; starts empty and setJavaSerializedResult refuses null.
       */
      private ByteString javaSerializedResult_ = ByteString.EMPTY;
      /**
       * <code>optional bytes javaSerializedResult = 4;</code>
       * @return Whether the javaSerializedResult field is set.
       */
      public boolean hasJavaSerializedResult() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>optional bytes javaSerializedResult = 4;</code>
       * @return The javaSerializedResult.
       */
      public ByteString getJavaSerializedResult() {
        // Returns the empty ByteString when unset; check hasJavaSerializedResult to tell unset
        // from empty.
        return javaSerializedResult_;
      }
      /**
       * <code>optional bytes javaSerializedResult = 4;</code>
       * @param value The javaSerializedResult to set.
       * @return This builder for chaining.
       */
      public Builder setJavaSerializedResult(ByteString value) {
        // null is rejected; clearJavaSerializedResult unsets the field.
        if (value == null) { throw new NullPointerException(); }
        javaSerializedResult_ = value;
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <code>optional bytes javaSerializedResult = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearJavaSerializedResult() {
        bitField0_ = (bitField0_ & ~0x00000008);
        // Restores the empty ByteString from the default instance after clearing the presence bit.
        javaSerializedResult_ = getDefaultInstance().getJavaSerializedResult();
        onChanged();
        return this;
      }

      /**
       * String or ByteString, swapped lazily by the getters as with errMsg_.
       */
      private Object serviceResponseCodec_ = "";
      /**
       * <code>optional string serviceResponseCodec = 5;</code>
       * @return Whether the serviceResponseCodec field is set.
       */
      public boolean hasServiceResponseCodec() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * <code>optional string serviceResponseCodec = 5;</code>
       * @return The serviceResponseCodec.
       */
      public String getServiceResponseCodec() {
        Object ref = serviceResponseCodec_;
        // Decodes and caches a String if the field currently holds bytes.
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          serviceResponseCodec_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string serviceResponseCodec = 5;</code>
       * @return The bytes for serviceResponseCodec.
       */
      public ByteString
          getServiceResponseCodecBytes() {
        Object ref = serviceResponseCodec_;
        // Encodes and caches a ByteString if the field currently holds a String.
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          serviceResponseCodec_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string serviceResponseCodec = 5;</code>
       * @param value The serviceResponseCodec to set.
       * @return This builder for chaining.
       */
      public Builder setServiceResponseCodec(
          String value) {
        // null is rejected; use clearServiceResponseCodec to unset the field.
        if (value == null) { throw new NullPointerException(); }
        serviceResponseCodec_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      /**
       * <code>optional string serviceResponseCodec = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearServiceResponseCodec() {
        // Restores "" and clears the presence bit, so hasServiceResponseCodec becomes false.
        serviceResponseCodec_ = getDefaultInstance().getServiceResponseCodec();
        bitField0_ = (bitField0_ & ~0x00000010);
        onChanged();
        return this;
      }
      /**
       * <code>optional string serviceResponseCodec = 5;</code>
       * @param value The bytes for serviceResponseCodec to set.
       * @return This builder for chaining.
       */
      public Builder setServiceResponseCodecBytes(
          ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        // Bytes that are not valid UTF-8 are rejected with an exception before being stored.
        checkByteStringIsUtf8(value);
        serviceResponseCodec_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      /**
       * Narrows the return type to this Builder; the superclass replaces the whole unknown field
       * set.
       */
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        // Narrows the return type; the superclass merges the given unknown fields into the
        // existing set.
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:metro.protobuf.ServiceResponsePB)
    }

    // @@protoc_insertion_point(class_scope:metro.protobuf.ServiceResponsePB)
    private static final ServiceResponsePB DEFAULT_INSTANCE;
    static {
      // Shared empty message with every presence bit clear; newBuilder, toBuilder and clear-style
      // resets all start from its values.
      DEFAULT_INSTANCE = new ServiceResponsePB();
    }

    /**
     * Returns the same shared instance on every call, so callers can compare against it by
     * reference as mergeFrom does.
     */
    public static ServiceResponsePB getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Decodes by filling a fresh Builder; every failure is turned into an
     * InvalidProtocolBufferException carrying the partly built message, so callers can see what
     * was read before the error.
     */
    private static final Parser<ServiceResponsePB>
        PARSER = new AbstractParser<ServiceResponsePB>() {
      @Override
      public ServiceResponsePB parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // The partial message attached here holds every field read before the failure.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (UninitializedMessageException e) {
          // Kept for the runtime's uniform handling; this Builder never throws it because nothing
          // is required.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (IOException e) {
          // Any other I/O failure is wrapped so callers of the parser see a single exception type.
          throw new InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // buildPartial skips the initialization check, which makes no difference here because this
        // message has no required fields.
        return builder.buildPartial();
      }
    };

    /**
     * Same parser instance as getParserForType, for use without a message instance.
     */
    public static Parser<ServiceResponsePB> parser() {
      return PARSER;
    }

    @Override
    public Parser<ServiceResponsePB> getParserForType() {
      return PARSER;
    }

    /**
     * Shared empty instance, used as the prototype for this type.
     */
    @Override
    public ServiceResponsePB getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Assigned once in the static block below, after the file descriptor is built.
   */
  private static final Descriptors.Descriptor
    internal_static_metro_protobuf_ServiceResponsePB_descriptor;
  private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_metro_protobuf_ServiceResponsePB_fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Set only in the static block below; getDescriptor returns it to anyone who needs the file's
   * schema.
   */
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor of this .proto file, split into string pieces; it is parsed as a whole
    // by internalBuildGeneratedFileFrom and must not be edited by hand.
    String[] descriptorData = {
      "\n%metro/protobuf/service_response.proto" +
      "\022\016metro.protobuf\032\031google/protobuf/any.pr" +
      "oto\032\036metro/protobuf/exception.proto\"\230\002\n\021S" +
      "erviceResponsePB\022)\n\006result\030\001 \001(\0132\024.googl" +
      "e.protobuf.AnyH\000\210\001\001\022\023\n\006errMsg\030\002 \001(\tH\001\210\001" +
      "\001\022-\n\003err\030\003 \001(\0132\033.metro.protobuf.Exceptio" +
      "nPBH\002\210\001\001\022!\n\024javaSerializedResult\030\004 \001(\014H\003" +
      "\210\001\001\022!\n\024serviceResponseCodec\030\005 \001(\tH\004\210\001\001B\t\n" +
      "\007_resultB\t\n\007_errMsgB\006\n\004_errB\027\n\025_javaSeria" +
      "lizedResultB\027\n\025_serviceResponseCodecB9\n!" +
      "com.garvozo.metro.protocolbu" +
      "ffersB\024ServiceResponseProtob\006proto3"
    };
    // The Any and ExceptionProto file descriptors are passed as dependencies so the field types
    // they define can be resolved while building this one.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(
          descriptorData, new Descriptors.FileDescriptor[] {
            AnyProto.getDescriptor(),
            ExceptionProto.getDescriptor()
          });
    // Takes the first message type of the file, which the message and builder classes above use as
    // their descriptor.
    internal_static_metro_protobuf_ServiceResponsePB_descriptor =
        getDescriptor().getMessageTypes().get(0);
    // Each name X is matched to the getX, setX, hasX and clearX style methods on the message and
    // Builder; the names follow the descriptor's field order, Result first through
    // ServiceResponseCodec last.
    internal_static_metro_protobuf_ServiceResponsePB_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_metro_protobuf_ServiceResponsePB_descriptor,
        new String[] { "Result", "ErrMsg", "Err", "JavaSerializedResult", "ServiceResponseCodec" });
    // Touching the dependency descriptors forces their classes to finish static initialization;
    // the returned values are not needed.
    AnyProto.getDescriptor();
    ExceptionProto.getDescriptor();
  }


  /**
   * Contains lists of Extensions for this proto file.
   *
   * @param registry the registry to populate.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  /**
   * Contains lists of Extensions for this proto file.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // This file defines no extensions, so both overloads leave the registry unchanged; this one
    // simply forwards to the lite version.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
}
