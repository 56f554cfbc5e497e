package com.google.play.enterprise.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ConsistencyToken extends
    GeneratedMessageLite<ConsistencyToken, ConsistencyToken.Builder> implements
    ConsistencyTokenOrBuilder {
  private static final ConsistencyToken DEFAULT_INSTANCE;
  public static final int DEVICE_LOCAL_POLICY_FIELD_NUMBER = 4;
  private static volatile Parser<ConsistencyToken> PARSER;
  private int bitField0_;
  private byte memoizedIsInitialized = 2;
  private Policy deviceLocalPolicy_;

  static {
    ConsistencyToken defaultInstance = new ConsistencyToken();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(ConsistencyToken.class, defaultInstance);
  }

  private ConsistencyToken() {}

  private void clearDeviceLocalPolicy() {
    this.deviceLocalPolicy_ = null;
    this.bitField0_ &= -2;
  }

  public static ConsistencyToken getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private void mergeDeviceLocalPolicy(Policy value) {
    value.getClass();
    Policy policy = this.deviceLocalPolicy_;
    if (policy == null || policy == Policy.getDefaultInstance()) {
      this.deviceLocalPolicy_ = value;
    } else {
      this.deviceLocalPolicy_ = Policy.newBuilder(this.deviceLocalPolicy_).mergeFrom(value)
          .buildPartial();
    }
    this.bitField0_ |= 1;
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }

  public static Builder newBuilder(ConsistencyToken prototype) {
    return DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static ConsistencyToken parseDelimitedFrom(InputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite
        .parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }

  public static ConsistencyToken parseDelimitedFrom(InputStream input,
      ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite
        .parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static ConsistencyToken parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }

  public static ConsistencyToken parseFrom(ByteString data,
      ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite
        .parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }

  public static ConsistencyToken parseFrom(CodedInputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }

  public static ConsistencyToken parseFrom(CodedInputStream input,
      ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite
        .parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static ConsistencyToken parseFrom(InputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }

  public static ConsistencyToken parseFrom(InputStream input,
      ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite
        .parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static ConsistencyToken parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }

  public static ConsistencyToken parseFrom(ByteBuffer data,
      ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite
        .parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }

  public static ConsistencyToken parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }

  public static ConsistencyToken parseFrom(byte[] data,
      ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite
        .parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }

  public static Parser<ConsistencyToken> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  private void setDeviceLocalPolicy(Policy value) {
    value.getClass();
    this.deviceLocalPolicy_ = value;
    this.bitField0_ |= 1;
  }

  @Override
  protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
    switch (method) {
      default:
        throw new UnsupportedOperationException();
      case NEW_MUTABLE_INSTANCE:
        return new ConsistencyToken();
      case NEW_BUILDER:
        return new Builder();
      case BUILD_MESSAGE_INFO:
        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
            "\u0001\u0001\u0000\u0001\u0004\u0004\u0001\u0000\u0000\u0001\u0004\u1409\u0000",
            new Object[] {"bitField0_", "deviceLocalPolicy_"});
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_PARSER: {
          Parser<ConsistencyToken> parser = PARSER;
          if (parser == null) {
            synchronized (ConsistencyToken.class) {
              parser = PARSER;
              if (parser == null) {
                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
      case GET_MEMOIZED_IS_INITIALIZED:
        return this.memoizedIsInitialized;
      case SET_MEMOIZED_IS_INITIALIZED:
        this.memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
        return null;
    }
  }

  @Override
  public Policy getDeviceLocalPolicy() {
    Policy policy = this.deviceLocalPolicy_;
    return policy == null ? Policy.getDefaultInstance() : policy;
  }

  @Override
  public boolean hasDeviceLocalPolicy() {
    return (this.bitField0_ & 1) != 0;
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<ConsistencyToken, Builder> implements
      ConsistencyTokenOrBuilder {
    private Builder() {
      super(ConsistencyToken.DEFAULT_INSTANCE);
    }

    public Builder clearDeviceLocalPolicy() {
      copyOnWrite();
      this.instance.clearDeviceLocalPolicy();
      return this;
    }

    @Override
    public Policy getDeviceLocalPolicy() {
      return this.instance.getDeviceLocalPolicy();
    }

    @Override
    public boolean hasDeviceLocalPolicy() {
      return this.instance.hasDeviceLocalPolicy();
    }

    public Builder mergeDeviceLocalPolicy(Policy value) {
      copyOnWrite();
      this.instance.mergeDeviceLocalPolicy(value);
      return this;
    }

    public Builder setDeviceLocalPolicy(Policy value) {
      copyOnWrite();
      this.instance.setDeviceLocalPolicy(value);
      return this;
    }

    public Builder setDeviceLocalPolicy(Policy.Builder builderForValue) {
      copyOnWrite();
      this.instance
          .setDeviceLocalPolicy(builderForValue.build());
      return this;
    }
  }
}
