package com.garrobex.emalib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;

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

    /**
     * The same extras also carry stores that ProvisioningHelper sealed with StringCrypto over the
     * store's Base64 text (passed on unchanged by AfwActivator), and ActivationHelper opens them
     * that way: both forms are one.
     */
    @Test
    public void storesMatchTheStringCryptoForm() throws Exception {
        KeyStoreUtils utils = new KeyStoreUtils();
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        String provisioned = StringCrypto.encryptString("token", utils.storeToBase64(store, KeyStoreUtils.emptyPassword));
        assertNotNull(utils.readKeyStore(new ByteArrayInputStream(CryptoUtils.toKeyBytes("token", provisioned)), KeyStoreUtils.emptyPassword));

        String sealed = CryptoUtils.encryptString("token", utils.storeToBytes(store, KeyStoreUtils.emptyPassword));
        assertNotNull(utils.loadFromBase64(StringCrypto.decryptString("token", sealed), KeyStoreUtils.emptyPassword));
    }
}
