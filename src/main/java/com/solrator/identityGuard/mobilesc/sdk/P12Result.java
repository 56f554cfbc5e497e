/*
 * Pairs a KeyStore with its password bytes as two public mutable fields.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import java.security.KeyStore;

public class P12Result {

    public KeyStore p12;
    public byte[] password;

}
