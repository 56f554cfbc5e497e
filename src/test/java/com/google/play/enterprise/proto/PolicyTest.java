package com.google.play.enterprise.proto;

import static org.junit.Assert.assertEquals;

import com.google.play.enterprise.proto.Policy.ProductAvailabilityPolicy;
import com.google.play.enterprise.proto.Policy.ProductPolicy;

import org.junit.Test;

public class PolicyTest {

    @Test
    public void playStorePolicyInConsistencyTokenSurvivesWriteAndRead() throws Exception {
        ProductId productId = ProductId.newBuilder()
                .setSecondType(ProductId.SecondType.ANDROID_APPS)
                .setFirstType(ProductId.FirstType.ANDROID_APP)
                .setPackageName("com.example.app")
                .build();
        Policy policy = Policy.newBuilder()
                .setProductAvailabilityPolicy(ProductAvailabilityPolicy.BLOCKLIST)
                .addProductPolicy(ProductPolicy.newBuilder()
                        .setProductionId(productId)
                        .setProductAvailability(ProductPolicy.ProductAvailability.BLOCKED))
                .build();
        byte[] bytes = ConsistencyToken.newBuilder().setDeviceLocalPolicy(policy).build().toByteArray();

        Policy read = ConsistencyToken.parseFrom(bytes).getDeviceLocalPolicy();

        assertEquals(ProductAvailabilityPolicy.BLOCKLIST, read.getProductAvailabilityPolicy());
        assertEquals(1, read.getProductPolicyCount());
        assertEquals("com.example.app", read.getProductPolicy(0).getProductionId().getPackageName());
        assertEquals(ProductPolicy.ProductAvailability.BLOCKED, read.getProductPolicy(0).getProductAvailability());
    }
}
