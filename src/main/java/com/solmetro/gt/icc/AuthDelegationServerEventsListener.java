package com.solmetro.gt.icc;

import com.solmetro.gt.util.ByteArrayBuffer;

/**
 * Server side of authentication delegation: fills in the auth key for a requesting app and
 * returns whether the request is granted.
 */
public interface AuthDelegationServerEventsListener {
    boolean onReceiveAuthRequest(String application, ByteArrayBuffer authKey, GTInteger enterpriseUserNumber,
            GTInteger migratedEnterpriseUserNumber, StringBuilder enrollmentAddress);
}
