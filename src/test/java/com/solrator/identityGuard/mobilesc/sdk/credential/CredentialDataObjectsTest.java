package com.solrator.identityGuard.mobilesc.sdk.credential;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The data objects of a smart credential: stored under handles, written into the card's state JSON and read
 * back by the next card, and parsed as BER-TLV certificate containers (0x70 certificate, 0x71 gzip flag).
 * The card's keys (KeyManager2) live in androidx EncryptedSharedPreferences under an Android Keystore master
 * key, which Robolectric does not provide, so VirtualSmartCard itself is not built here.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialDataObjectsTest {

    @Before
    public void setUp() {
        LogHelper.initLogger("test");
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        return out.toByteArray();
    }

    @Test
    public void storedDataObjectsComeBackFromTheStateJsonOfTheNextCard() throws Exception {
        DataObjectStore card = new DataObjectStore();
        String certificate = card.store(new byte[]{0x70, 0x01, 0x2A});
        String image = card.store(new byte[]{(byte) 0xFF, (byte) 0xD8});
        assertNotEquals(certificate, image);
        String saved = card.toJson();

        card.remove(image);
        assertNotEquals(saved, card.toJson());

        DataObjectStore reloaded = new DataObjectStore();
        reloaded.loadFromJson(new JSONObject(saved));
        assertArrayEquals(new byte[]{0x70, 0x01, 0x2A}, reloaded.getData(certificate));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, reloaded.getData(image));

        // a damaged item is skipped, a repeated handle overwrites
        reloaded.loadFromJson(new JSONObject("{\"dataItems\":[{\"handle\":\"bad\",\"data\":\"zz\"},"
                + "{\"handle\":\"" + image + "\",\"data\":\"0102\"}]}"));
        assertNull(reloaded.getData("bad"));
        assertArrayEquals(new byte[]{1, 2}, reloaded.getData(image));
    }

    @Test
    public void certificateContainersAreReadWithLongLengthsAndTheirGzipFlag() throws Exception {
        byte[] der = new byte[300];
        Arrays.fill(der, (byte) 0x30);
        byte[] zipped = gzip(der);

        // 0x70 with a two-byte length, then the flag 0x71 = 01 (gzip), then an error-detection code 0xFE
        ByteArrayOutputStream container = new ByteArrayOutputStream();
        container.write(new byte[]{0x70, (byte) 0x82, (byte) (zipped.length >> 8), (byte) zipped.length});
        container.write(zipped);
        container.write(new byte[]{0x71, 0x01, 0x01, (byte) 0xFE, 0x00});
        byte[] data = container.toByteArray();

        TlvParser certificate = new TlvParser(data);
        assertEquals(0x70, certificate.getTag());
        assertArrayEquals(der, SCUtils.gunzip(certificate.getValue()));
        TlvParser flag = new TlvParser(certificate.getRemaining());
        assertEquals(0x71, flag.getTag());
        assertArrayEquals(new byte[]{0x01}, flag.getValue());
        TlvParser edc = new TlvParser(flag.getRemaining());
        assertEquals((byte) 0xFE, edc.getTag());
        assertEquals(0, edc.getValue().length);
        assertEquals(0, edc.getRemaining().length);

        byte[] oneByteLength = new byte[3 + 0x80];
        oneByteLength[0] = 0x53;
        oneByteLength[1] = (byte) 0x81;
        oneByteLength[2] = (byte) 0x80;
        assertEquals(0x80, new TlvParser(oneByteLength).getValue().length);
    }
}
