package com.solmetro.gt.MDMProvider;

import java.util.HashMap;

/**
 * Receives the created key pair and certificate (0: public key, 1: private key, 2: certificate in
 * Base64), or null when creation failed.
 */
public interface MDMProviderKeyCreationListener {
    void onKeyPairAndCertCreated(HashMap keys);
}
