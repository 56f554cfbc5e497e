package com.google.play.enterprise.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class Policy extends GeneratedMessageLite<Policy, Policy.Builder> implements PolicyOrBuilder {
    public static final int PRODUCT_AVAILABILITY_POLICY_FIELD_NUMBER = 2;
    private static final Policy DEFAULT_INSTANCE = new Policy();
    public static final int PRODUCT_POLICY_FIELD_NUMBER = 3;
    private static volatile Parser<Policy> PARSER;
    private int bitField0_;
    private byte memoizedIsInitialized = 2;
    private int productAvailabilityPolicy_;
    private Internal.ProtobufList<ProductPolicy> productPolicy_ = emptyProtobufList();

    static {
        GeneratedMessageLite.registerDefaultInstance(Policy.class, DEFAULT_INSTANCE);
    }

    private Policy() {
    }

    private void addAllProductPolicy(Iterable<? extends ProductPolicy> iterable) {
        ensureProductPolicyIsMutable();
        AbstractMessageLite.addAll(iterable, this.productPolicy_);
    }

    private void addProductPolicy(int i, ProductPolicy productPolicy) {
        productPolicy.getClass();
        ensureProductPolicyIsMutable();
        this.productPolicy_.add(i, productPolicy);
    }

    private void addProductPolicy(ProductPolicy productPolicy) {
        productPolicy.getClass();
        ensureProductPolicyIsMutable();
        this.productPolicy_.add(productPolicy);
    }

    private void clearProductAvailabilityPolicy() {
        this.bitField0_ &= -2;
        this.productAvailabilityPolicy_ = 0;
    }

    private void clearProductPolicy() {
        this.productPolicy_ = emptyProtobufList();
    }

    private void ensureProductPolicyIsMutable() {
        Internal.ProtobufList<ProductPolicy> protobufList = this.productPolicy_;
        if (!protobufList.isModifiable()) {
            this.productPolicy_ = GeneratedMessageLite.mutableCopy(protobufList);
        }
    }

    public static Policy getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(Policy policy) {
        return DEFAULT_INSTANCE.createBuilder(policy);
    }

    public static Policy parseDelimitedFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Policy parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static Policy parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static Policy parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
    }

    public static Policy parseFrom(CodedInputStream codedInputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
    }

    public static Policy parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
    }

    public static Policy parseFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Policy parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static Policy parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static Policy parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
    }

    public static Policy parseFrom(byte[] bArr) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
    }

    public static Policy parseFrom(byte[] bArr, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, extensionRegistryLite);
    }

    public static Parser<Policy> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void removeProductPolicy(int i) {
        ensureProductPolicyIsMutable();
        this.productPolicy_.remove(i);
    }

    private void setProductAvailabilityPolicy(ProductAvailabilityPolicy productAvailabilityPolicy) {
        this.productAvailabilityPolicy_ = productAvailabilityPolicy.getNumber();
        this.bitField0_ |= 1;
    }

    private void setProductPolicy(int i, ProductPolicy productPolicy) {
        productPolicy.getClass();
        ensureProductPolicyIsMutable();
        this.productPolicy_.set(i, productPolicy);
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object obj, Object obj2) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Policy();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0002\u0003\u0002\u0000\u0001\u0001\u0002\u100c\u0000\u0003\u041b", new Object[]{"bitField0_", "productAvailabilityPolicy_", ProductAvailabilityPolicy.internalGetVerifier(), "productPolicy_", ProductPolicy.class});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Policy> parser = PARSER;
                if (parser == null) {
                    synchronized (Policy.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return Byte.valueOf(this.memoizedIsInitialized);
            case SET_MEMOIZED_IS_INITIALIZED:
                this.memoizedIsInitialized = obj == null ? (byte) 0 : (byte) 1;
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override // com.google.play.enterprise.proto.PolicyOrBuilder
    public ProductAvailabilityPolicy getProductAvailabilityPolicy() {
        int number = this.productAvailabilityPolicy_;
        ProductAvailabilityPolicy forNumber = ProductAvailabilityPolicy.forNumber(number);
        return forNumber == null ? ProductAvailabilityPolicy.PRODUCT_AVAILABILITY_POLICY_UNSPECIFIED : forNumber;
    }

    @Override // com.google.play.enterprise.proto.PolicyOrBuilder
    public ProductPolicy getProductPolicy(int i) {
        return this.productPolicy_.get(i);
    }

    @Override // com.google.play.enterprise.proto.PolicyOrBuilder
    public int getProductPolicyCount() {
        return this.productPolicy_.size();
    }

    @Override // com.google.play.enterprise.proto.PolicyOrBuilder
    public List<ProductPolicy> getProductPolicyList() {
        return this.productPolicy_;
    }

    public ProductPolicyOrBuilder getProductPolicyOrBuilder(int i) {
        return (ProductPolicyOrBuilder) this.productPolicy_.get(i);
    }

    public List<? extends ProductPolicyOrBuilder> getProductPolicyOrBuilderList() {
        return this.productPolicy_;
    }

    @Override // com.google.play.enterprise.proto.PolicyOrBuilder
    public boolean hasProductAvailabilityPolicy() {
        return (this.bitField0_ & 1) != 0;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<Policy, Builder> implements PolicyOrBuilder {
        private Builder() {
            super(Policy.DEFAULT_INSTANCE);
        }

        public Builder addAllProductPolicy(Iterable<? extends ProductPolicy> iterable) {
            copyOnWrite();
            this.instance.addAllProductPolicy(iterable);
            return this;
        }

        public Builder addProductPolicy(int i, ProductPolicy.Builder builder) {
            copyOnWrite();
            this.instance.addProductPolicy(i, builder.build());
            return this;
        }

        public Builder addProductPolicy(int i, ProductPolicy productPolicy) {
            copyOnWrite();
            this.instance.addProductPolicy(i, productPolicy);
            return this;
        }

        public Builder addProductPolicy(ProductPolicy.Builder builder) {
            copyOnWrite();
            this.instance.addProductPolicy(builder.build());
            return this;
        }

        public Builder addProductPolicy(ProductPolicy productPolicy) {
            copyOnWrite();
            this.instance.addProductPolicy(productPolicy);
            return this;
        }

        public Builder clearProductAvailabilityPolicy() {
            copyOnWrite();
            this.instance.clearProductAvailabilityPolicy();
            return this;
        }

        public Builder clearProductPolicy() {
            copyOnWrite();
            this.instance.clearProductPolicy();
            return this;
        }

        @Override // com.google.play.enterprise.proto.PolicyOrBuilder
        public ProductAvailabilityPolicy getProductAvailabilityPolicy() {
            return this.instance.getProductAvailabilityPolicy();
        }

        @Override // com.google.play.enterprise.proto.PolicyOrBuilder
        public ProductPolicy getProductPolicy(int i) {
            return this.instance.getProductPolicy(i);
        }

        @Override // com.google.play.enterprise.proto.PolicyOrBuilder
        public int getProductPolicyCount() {
            return this.instance.getProductPolicyCount();
        }

        @Override // com.google.play.enterprise.proto.PolicyOrBuilder
        public List<ProductPolicy> getProductPolicyList() {
            return Collections.unmodifiableList(this.instance.getProductPolicyList());
        }

        @Override // com.google.play.enterprise.proto.PolicyOrBuilder
        public boolean hasProductAvailabilityPolicy() {
            return this.instance.hasProductAvailabilityPolicy();
        }

        public Builder removeProductPolicy(int i) {
            copyOnWrite();
            this.instance.removeProductPolicy(i);
            return this;
        }

        public Builder setProductAvailabilityPolicy(ProductAvailabilityPolicy productAvailabilityPolicy) {
            copyOnWrite();
            this.instance.setProductAvailabilityPolicy(productAvailabilityPolicy);
            return this;
        }

        public Builder setProductPolicy(int i, ProductPolicy.Builder builder) {
            copyOnWrite();
            this.instance.setProductPolicy(i, builder.build());
            return this;
        }

        public Builder setProductPolicy(int i, ProductPolicy productPolicy) {
            copyOnWrite();
            this.instance.setProductPolicy(i, productPolicy);
            return this;
        }
    }

    public static final class ProductPolicy extends GeneratedMessageLite<ProductPolicy, ProductPolicy.Builder> implements ProductPolicyOrBuilder {
        public static final int PRODUCT_AVAILABILITY_FIELD_NUMBER = 8;
        public static final int PRODUCTION_ID_FIELD_NUMBER = 1;
        private static final ProductPolicy DEFAULT_INSTANCE = new ProductPolicy();
        private static volatile Parser<ProductPolicy> PARSER;
        private int bitField0_;
        private int productAvailability_;
        private ProductId productionId_;
        private byte memoizedIsInitialized = 2;

        static {
            GeneratedMessageLite.registerDefaultInstance(ProductPolicy.class, DEFAULT_INSTANCE);
        }

        private ProductPolicy() {
        }

        private void clearProductAvailability() {
            this.bitField0_ &= -3;
            this.productAvailability_ = 0;
        }

        private void clearProductionId() {
            this.productionId_ = null;
            this.bitField0_ &= -2;
        }

        public static ProductPolicy getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private void mergeProductionId(ProductId productId) {
            productId.getClass();
            ProductId productId2 = this.productionId_;
            if (productId2 == null || productId2 == ProductId.getDefaultInstance()) {
                this.productionId_ = productId;
            } else {
                this.productionId_ = ProductId.newBuilder(this.productionId_).mergeFrom(productId).buildPartial();
            }
            this.bitField0_ |= 1;
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(ProductPolicy productPolicy) {
            return DEFAULT_INSTANCE.createBuilder(productPolicy);
        }

        public static ProductPolicy parseDelimitedFrom(InputStream inputStream) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static ProductPolicy parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static ProductPolicy parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
        }

        public static ProductPolicy parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
        }

        public static ProductPolicy parseFrom(CodedInputStream codedInputStream) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
        }

        public static ProductPolicy parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
        }

        public static ProductPolicy parseFrom(InputStream inputStream) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static ProductPolicy parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static ProductPolicy parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static ProductPolicy parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
        }

        public static ProductPolicy parseFrom(byte[] bArr) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
        }

        public static ProductPolicy parseFrom(byte[] bArr, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, extensionRegistryLite);
        }

        public static Parser<ProductPolicy> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private void setProductAvailability(ProductAvailability productAvailability) {
            this.productAvailability_ = productAvailability.getNumber();
            this.bitField0_ |= 2;
        }

        private void setProductionId(ProductId productId) {
            productId.getClass();
            this.productionId_ = productId;
            this.bitField0_ |= 1;
        }

        @Override // com.google.protobuf.GeneratedMessageLite
        protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object obj, Object obj2) {
            switch (methodToInvoke) {
                case NEW_MUTABLE_INSTANCE:
                    return new ProductPolicy();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0001\b\u0002\u0000\u0000\u0001\u0001\u1409\u0000\b\u100c\u0001", new Object[]{"bitField0_", "productionId_", "productAvailability_", ProductAvailability.internalGetVerifier()});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<ProductPolicy> parser = PARSER;
                    if (parser == null) {
                        synchronized (ProductPolicy.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return Byte.valueOf(this.memoizedIsInitialized);
                case SET_MEMOIZED_IS_INITIALIZED:
                    this.memoizedIsInitialized = obj == null ? (byte) 0 : (byte) 1;
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        @Override // com.google.play.enterprise.proto.Policy.ProductPolicyOrBuilder
        public ProductAvailability getProductAvailability() {
            int number = this.productAvailability_;
            ProductAvailability forNumber = ProductAvailability.forNumber(number);
            return forNumber == null ? ProductAvailability.PRODUCT_AVAILABILITY_UNSPECIFIED : forNumber;
        }

        @Override // com.google.play.enterprise.proto.Policy.ProductPolicyOrBuilder
        public ProductId getProductionId() {
            ProductId productId = this.productionId_;
            return productId == null ? ProductId.getDefaultInstance() : productId;
        }

        @Override // com.google.play.enterprise.proto.Policy.ProductPolicyOrBuilder
        public boolean hasProductAvailability() {
            return (this.bitField0_ & 2) != 0;
        }

        @Override // com.google.play.enterprise.proto.Policy.ProductPolicyOrBuilder
        public boolean hasProductionId() {
            return (this.bitField0_ & 1) != 0;
        }

        public static final class Builder extends GeneratedMessageLite.Builder<ProductPolicy, Builder> implements ProductPolicyOrBuilder {
            private Builder() {
                super(ProductPolicy.DEFAULT_INSTANCE);
            }

            public Builder clearProductAvailability() {
                copyOnWrite();
                this.instance.clearProductAvailability();
                return this;
            }

            public Builder clearProductionId() {
                copyOnWrite();
                this.instance.clearProductionId();
                return this;
            }

            @Override // com.google.play.enterprise.proto.Policy.ProductPolicyOrBuilder
            public ProductAvailability getProductAvailability() {
                return this.instance.getProductAvailability();
            }

            @Override // com.google.play.enterprise.proto.Policy.ProductPolicyOrBuilder
            public ProductId getProductionId() {
                return this.instance.getProductionId();
            }

            @Override // com.google.play.enterprise.proto.Policy.ProductPolicyOrBuilder
            public boolean hasProductAvailability() {
                return this.instance.hasProductAvailability();
            }

            @Override // com.google.play.enterprise.proto.Policy.ProductPolicyOrBuilder
            public boolean hasProductionId() {
                return this.instance.hasProductionId();
            }

            public Builder mergeProductionId(ProductId productId) {
                copyOnWrite();
                this.instance.mergeProductionId(productId);
                return this;
            }

            public Builder setProductAvailability(ProductAvailability productAvailability) {
                copyOnWrite();
                this.instance.setProductAvailability(productAvailability);
                return this;
            }

            public Builder setProductionId(ProductId.Builder builder) {
                copyOnWrite();
                this.instance.setProductionId(builder.build());
                return this;
            }

            public Builder setProductionId(ProductId productId) {
                copyOnWrite();
                this.instance.setProductionId(productId);
                return this;
            }
        }

        public enum ProductAvailability implements Internal.EnumLite {
            PRODUCT_AVAILABILITY_UNSPECIFIED(0),
            AVAILABLE(1),
            BLOCKED(2);
            
            public static final int AVAILABLE_VALUE = 1;
            public static final int BLOCKED_VALUE = 2;
            public static final int PRODUCT_AVAILABILITY_UNSPECIFIED_VALUE = 0;
            private static final Internal.EnumLiteMap<ProductAvailability> internalValueMap = new Internal.EnumLiteMap<ProductAvailability>() {
                @Override // com.google.protobuf.Internal.EnumLiteMap
                public ProductAvailability findValueByNumber(int i) {
                    return ProductAvailability.forNumber(i);
                }
            };
            private final int value;

            private static final class ProductAvailabilityVerifier implements Internal.EnumVerifier {
                static final Internal.EnumVerifier INSTANCE = new ProductAvailabilityVerifier();

                @Override // com.google.protobuf.Internal.EnumVerifier
                public boolean isInRange(int i) {
                    return ProductAvailability.forNumber(i) != null;
                }
            }

            @Deprecated
            public static ProductAvailability valueOf(int i) {
                return forNumber(i);
            }

            public static ProductAvailability forNumber(int i) {
                if (i == 0) {
                    return PRODUCT_AVAILABILITY_UNSPECIFIED;
                }
                if (i == 1) {
                    return AVAILABLE;
                }
                if (i != 2) {
                    return null;
                }
                return BLOCKED;
            }

            public static Internal.EnumLiteMap<ProductAvailability> internalGetValueMap() {
                return internalValueMap;
            }

            public static Internal.EnumVerifier internalGetVerifier() {
                return ProductAvailabilityVerifier.INSTANCE;
            }

            @Override // com.google.protobuf.Internal.EnumLite
            public final int getNumber() {
                return this.value;
            }

            private ProductAvailability(int i) {
                this.value = i;
            }
        }
    }

    public interface ProductPolicyOrBuilder extends MessageLiteOrBuilder {
        @Override // com.google.protobuf.MessageLiteOrBuilder
        MessageLite getDefaultInstanceForType();

        ProductPolicy.ProductAvailability getProductAvailability();

        ProductId getProductionId();

        boolean hasProductAvailability();

        boolean hasProductionId();

        @Override // com.google.protobuf.MessageLiteOrBuilder
        boolean isInitialized();
    }

    public enum ProductAvailabilityPolicy implements Internal.EnumLite {
        PRODUCT_AVAILABILITY_POLICY_UNSPECIFIED(0),
        ALLOWLIST(1),
        BLOCKLIST(3);
        
        public static final int ALLOWLIST_VALUE = 1;
        public static final int BLOCKLIST_VALUE = 3;
        public static final int PRODUCT_AVAILABILITY_POLICY_UNSPECIFIED_VALUE = 0;
        private static final Internal.EnumLiteMap<ProductAvailabilityPolicy> internalValueMap = new Internal.EnumLiteMap<ProductAvailabilityPolicy>() {
            @Override // com.google.protobuf.Internal.EnumLiteMap
            public ProductAvailabilityPolicy findValueByNumber(int i) {
                return ProductAvailabilityPolicy.forNumber(i);
            }
        };
        private final int value;

        private static final class ProductAvailabilityPolicyVerifier implements Internal.EnumVerifier {
            static final Internal.EnumVerifier INSTANCE = new ProductAvailabilityPolicyVerifier();

            @Override // com.google.protobuf.Internal.EnumVerifier
            public boolean isInRange(int i) {
                return ProductAvailabilityPolicy.forNumber(i) != null;
            }
        }

        @Deprecated
        public static ProductAvailabilityPolicy valueOf(int i) {
            return forNumber(i);
        }

        public static ProductAvailabilityPolicy forNumber(int i) {
            if (i == 0) {
                return PRODUCT_AVAILABILITY_POLICY_UNSPECIFIED;
            }
            if (i == 1) {
                return ALLOWLIST;
            }
            if (i != 3) {
                return null;
            }
            return BLOCKLIST;
        }

        public static Internal.EnumLiteMap<ProductAvailabilityPolicy> internalGetValueMap() {
            return internalValueMap;
        }

        public static Internal.EnumVerifier internalGetVerifier() {
            return ProductAvailabilityPolicyVerifier.INSTANCE;
        }

        @Override // com.google.protobuf.Internal.EnumLite
        public final int getNumber() {
            return this.value;
        }

        private ProductAvailabilityPolicy(int i) {
            this.value = i;
        }
    }
}
