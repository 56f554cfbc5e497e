package com.solmetro.gt.interdevice_icc;

/**
 * Told when a device node comes into or goes out of range.
 */
public interface InterDeviceConnectedCallbackInterface {
}
