package com.solmetro.gd.appverification;

/**
 * A check of the device's installed applications.
 */
public interface Verifier {
    DeviceSecurityResult verify();
}
