/*
 * Declares read accessors for a lite protobuf message that holds an optional product availability
 * policy and a repeated list of product policies.
 */
package com.google.play.enterprise.proto;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

public interface PolicyOrBuilder extends MessageLiteOrBuilder {
    @Override
    MessageLite getDefaultInstanceForType();

    Policy.ProductAvailabilityPolicy getProductAvailabilityPolicy();

    /**
     * Indexed access that pairs with getProductPolicyCount.
     */
    Policy.ProductPolicy getProductPolicy(int i);

    int getProductPolicyCount();

    List<Policy.ProductPolicy> getProductPolicyList();

    boolean hasProductAvailabilityPolicy();

    @Override
    boolean isInitialized();
}
