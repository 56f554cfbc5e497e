package com.google.play.enterprise.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ProductId extends GeneratedMessageLite<ProductId, ProductId.Builder> implements ProductIdOrBuilder {
    private static final ProductId DEFAULT_INSTANCE = new ProductId();
    public static final int FIRST_TYPE_FIELD_NUMBER = 2;
    public static final int PACKAGE_NAME_FIELD_NUMBER = 1;
    private static volatile Parser<ProductId> PARSER = null;
    public static final int SECOND_TYPE_FIELD_NUMBER = 3;
    private int bitField0_;
    private int firstType_;
    private byte memoizedIsInitialized = 2;
    private String packageName_ = "";
    private int secondType_;

    public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<ProductId, Builder> implements ProductIdOrBuilder {
        private Builder() {
            super(ProductId.DEFAULT_INSTANCE);
        }

        public Builder clearFirstType() {
            copyOnWrite();
            this.instance.clearFirstType();
            return this;
        }

        public Builder clearPackageName() {
            copyOnWrite();
            this.instance.clearPackageName();
            return this;
        }

        public Builder clearSecondType() {
            copyOnWrite();
            this.instance.clearSecondType();
            return this;
        }

        @Override
        public FirstType getFirstType() {
            return this.instance.getFirstType();
        }

        @Override
        public String getPackageName() {
            return this.instance.getPackageName();
        }

        @Override
        public ByteString getPackageNameBytes() {
            return this.instance.getPackageNameBytes();
        }

        @Override
        public SecondType getSecondType() {
            return this.instance.getSecondType();
        }

        @Override
        public boolean hasFirstType() {
            return this.instance.hasFirstType();
        }

        @Override
        public boolean hasPackageName() {
            return this.instance.hasPackageName();
        }

        @Override
        public boolean hasSecondType() {
            return this.instance.hasSecondType();
        }

        public Builder setFirstType(FirstType value) {
            copyOnWrite();
            this.instance.setFirstType(value);
            return this;
        }

        public Builder setPackageName(String value) {
            copyOnWrite();
            this.instance.setPackageName(value);
            return this;
        }

        public Builder setPackageNameBytes(ByteString value) {
            copyOnWrite();
            this.instance.setPackageNameBytes(value);
            return this;
        }

        public Builder setSecondType(SecondType value) {
            copyOnWrite();
            this.instance.setSecondType(value);
            return this;
        }
    }

    public enum FirstType implements Internal.EnumLite {
        ANDROID_APP(1);

        public static final int ANDROID_APP_VALUE = 1;
        private static final Internal.EnumLiteMap<FirstType> internalValueMap = new Internal.EnumLiteMap<FirstType>() {
            @Override
            public FirstType findValueByNumber(int number) {
                return FirstType.forNumber(number);
            }
        };
        private final int value;

        private static final class FirstTypeVerifier implements Internal.EnumVerifier {
            static final Internal.EnumVerifier INSTANCE = new FirstTypeVerifier();

            @Override
            public boolean isInRange(int number) {
                return FirstType.forNumber(number) != null;
            }
        }

        private FirstType(int value) {
            this.value = value;
        }

        public static FirstType forNumber(int value) {
            switch (value) {
                case 1:
                    return ANDROID_APP;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<FirstType> internalGetValueMap() {
            return internalValueMap;
        }

        public static Internal.EnumVerifier internalGetVerifier() {
            return FirstTypeVerifier.INSTANCE;
        }

        @Deprecated
        public static FirstType valueOf(int value) {
            return forNumber(value);
        }

        @Override
        public final int getNumber() {
            return this.value;
        }
    }

    public enum SecondType implements Internal.EnumLite {
        ANDROID_APPS(3);

        public static final int ANDROID_APPS_VALUE = 3;
        private static final Internal.EnumLiteMap<SecondType> internalValueMap = new Internal.EnumLiteMap<SecondType>() {
            @Override
            public SecondType findValueByNumber(int number) {
                return SecondType.forNumber(number);
            }
        };
        private final int value;

        private static final class SecondTypeVerifier implements Internal.EnumVerifier {
            static final Internal.EnumVerifier INSTANCE = new SecondTypeVerifier();

            @Override
            public boolean isInRange(int number) {
                return SecondType.forNumber(number) != null;
            }
        }

        private SecondType(int value) {
            this.value = value;
        }

        public static SecondType forNumber(int value) {
            switch (value) {
                case 3:
                    return ANDROID_APPS;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<SecondType> internalGetValueMap() {
            return internalValueMap;
        }

        public static Internal.EnumVerifier internalGetVerifier() {
            return SecondTypeVerifier.INSTANCE;
        }

        @Deprecated
        public static SecondType valueOf(int value) {
            return forNumber(value);
        }

        @Override
        public final int getNumber() {
            return this.value;
        }
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(ProductId.class, DEFAULT_INSTANCE);
    }

    private ProductId() {
        this.firstType_ = 1;
        this.secondType_ = 3;
    }

    private void clearFirstType() {
        this.bitField0_ &= ~2;
        this.firstType_ = 1;
    }

    private void clearPackageName() {
        this.bitField0_ &= ~1;
        this.packageName_ = getDefaultInstance().getPackageName();
    }

    private void clearSecondType() {
        this.bitField0_ &= ~4;
        this.secondType_ = 3;
    }

    public static ProductId getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ProductId prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static ProductId parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ProductId parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ProductId parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ProductId parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ProductId parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ProductId parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ProductId parseFrom(InputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ProductId parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ProductId parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ProductId parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ProductId parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ProductId parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser<ProductId> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setFirstType(FirstType value) {
        this.firstType_ = value.getNumber();
        this.bitField0_ |= 2;
    }

    private void setPackageName(String value) {
        if (value != null) {
            this.bitField0_ |= 1;
            this.packageName_ = value;
            return;
        }
        throw new NullPointerException();
    }

    private void setPackageNameBytes(ByteString value) {
        this.packageName_ = value.toStringUtf8();
        this.bitField0_ |= 1;
    }

    private void setSecondType(SecondType value) {
        this.secondType_ = value.getNumber();
        this.bitField0_ |= 4;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        int memoized = 0;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ProductId();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"bitField0_", "packageName_", "firstType_", FirstType.internalGetVerifier(), "secondType_", SecondType.internalGetVerifier()};
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0003\u0001\u1508\u0000\u0002\u150c\u0001\u0003\u150c\u0002", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<ProductId> parser = PARSER;
                if (parser == null) {
                    synchronized (ProductId.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<ProductId>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return Byte.valueOf(this.memoizedIsInitialized);
            case SET_MEMOIZED_IS_INITIALIZED:
                if (arg0 != null) {
                    memoized = 1;
                }
                this.memoizedIsInitialized = (byte) memoized;
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public FirstType getFirstType() {
        FirstType result = FirstType.forNumber(this.firstType_);
        return result == null ? FirstType.ANDROID_APP : result;
    }

    @Override
    public String getPackageName() {
        return this.packageName_;
    }

    @Override
    public ByteString getPackageNameBytes() {
        return ByteString.copyFromUtf8(this.packageName_);
    }

    @Override
    public SecondType getSecondType() {
        SecondType result = SecondType.forNumber(this.secondType_);
        return result == null ? SecondType.ANDROID_APPS : result;
    }

    @Override
    public boolean hasFirstType() {
        return (this.bitField0_ & 2) != 0;
    }

    @Override
    public boolean hasPackageName() {
        return (this.bitField0_ & 1) != 0;
    }

    @Override
    public boolean hasSecondType() {
        return (this.bitField0_ & 4) != 0;
    }
}
