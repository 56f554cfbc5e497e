package com.garrobex.emalib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The serialized key stores that the AFW activation hands to the work profile: what encryptString
 * seals with the activation password, toKeyBytes opens with the same password and no other.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    @Test
    public void storeBytesComeBackOnlyWithTheSamePassword() throws Exception {
        byte[] store = "pkcs12 store bytes".getBytes(CryptoUtils.charset);
        String sealed = CryptoUtils.encryptString("activation-password", store);

        assertArrayEquals(store, CryptoUtils.toKeyBytes("activation-password", sealed));
        assertThrows(IOException.class, () -> CryptoUtils.toKeyBytes("other-password", sealed));
        assertThrows(IOException.class, () -> CryptoUtils.toKeyBytes("activation-password", "not base64 !"));
    }
}
