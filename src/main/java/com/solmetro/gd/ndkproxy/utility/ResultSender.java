package com.solmetro.gd.ndkproxy.utility;

/**
 * Hands the outcome of a hardware attestation to the native library.
 */
public interface ResultSender {
}
