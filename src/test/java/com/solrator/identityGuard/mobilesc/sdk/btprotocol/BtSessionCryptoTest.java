package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class BtSessionCryptoTest {

    @Before
    public void initLog() {
        LogHelper.initLogger("test");
    }

    @Test
    public void readerUnwrapsSessionKeyAndDecryptsTheResponse() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair reader = generator.generateKeyPair();
        BtSessionCrypto session = new BtSessionCrypto(BtSessionCrypto.DEFAULT_KEY);

        // CmdReqSessKeyWithPubKey: the session key is wrapped with the reader's RSA key.
        byte[] wrapped = session.encryptSessionKeyWith(((RSAPublicKey) reader.getPublic()).getModulus().toByteArray());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        rsa.init(Cipher.DECRYPT_MODE, reader.getPrivate());
        byte[] ivAndKey = rsa.doFinal(wrapped);

        byte[] response = "response APDU 9000".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = session.encrypt(response);
        Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
        ctr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(ivAndKey, 16, 48), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(ivAndKey, 0, 16)));
        assertArrayEquals(response, ctr.doFinal(encrypted));
    }

    @Test
    public void presenceIsAnsweredWithKeyMatchAndBadFramesAreRejected() throws Exception {
        byte[] hash = {9, 8, 7, 6};
        BtMessage presence = new BtMessage(BtMessage.INCOMING, 1, new byte[] {0, 0, 9, 8, 7, 6});

        assertArrayEquals(new byte[] {0, 6, 0, 1, 0, 0, 0, 2}, presence.createResponse(hash).getData());
        assertArrayEquals(new byte[] {0, 6, 0, 1, 0, 0, 0, 1}, presence.createResponse(new byte[] {1, 1, 1, 1}).getData());
        assertEquals(5, new BtMessage(BtMessage.INCOMING, new byte[] {0, 3, 0, 5, 0x42}).getMessageType());

        try {
            new BtMessage(BtMessage.INCOMING, new byte[] {0, 9, 0, 5, 0x42});
            fail("a frame shorter than its declared length must be rejected");
        } catch (IllegalArgumentException expected) {
        }
    }
}
