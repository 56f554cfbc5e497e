/*
 * Supplies DER-encoded certificate bytes and a native entry point for hardware attestation. CC
 * turns an array of Certificate objects into a byte-array-per-certificate result, and NI forwards
 * to the native nNI.
 */
package com.garrobex.dynamics.ndkproxy.utils;

import android.util.Log;

import com.solmetro.gd.ndkproxy.GDLog;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;

public class HWASettings {
    /*
    Encodes the given certificates; returns null if the argument is not a certificate array.
     */

    private static byte[][] CC(final Object certificates) {

        // Any non-Certificate[] input, including null, gets a log line and a null result.
        if (!(certificates instanceof Certificate[])) {
            GDLog.DBGPRINTF(16, "HWAttestation wrong type");
            return null;
        }
        final ArrayList<byte[]> list = new ArrayList<byte[]>();
        Certificate[] certs = (Certificate[]) certificates;
        for (Certificate cert : certs) {
            try {
                final byte[] encoded = cert.getEncoded();
                list.add(encoded);
            } catch (final CertificateEncodingException e) {
                GDLog.DBGPRINTF(12, "HWAttestation fail to encode certificate " + Log.getStackTraceString(e));
            }
        }
        GDLog.DBGPRINTF(16, "HWAttestation " + list.size() + " certificates");
        // Copies the list into an exact-size array, keeping the input order of the certificates
        // that encoded.
        final byte[][] encodedCerts = new byte[list.size()][];
        for (int i = 0; i < list.size(); ++i) {
            encodedCerts[i] = list.get(i);
        }
        return encodedCerts;
    }

    private static native void nNI();

    public static void NI() {
        nNI();
    }

}
