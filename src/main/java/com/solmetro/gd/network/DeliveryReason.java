package com.solmetro.gd.network;

/**
 * Reason codes that come with a request result. The codes carry no names here, so each is
 * described by its number.
 */
public final class DeliveryReason {

    public static String describe(int reason) {
        return "Delivery reason " + reason;
    }
}
