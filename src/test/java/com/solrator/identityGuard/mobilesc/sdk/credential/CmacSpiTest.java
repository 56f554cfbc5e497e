package com.solrator.identityGuard.mobilesc.sdk.credential;

import static org.junit.Assert.assertEquals;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CmacSpiTest {

    private static String cmac(String message) throws Exception {
        CmacSpi cmac = new CmacSpi("AES");
        cmac.engineInit(new SecretKeySpec(SCUtils.fromHex("2B7E151628AED2A6ABF7158809CF4F3C"), "AES"), null);
        byte[] data = SCUtils.fromHex(message);
        cmac.engineUpdate(data, 0, data.length);
        return SCUtils.asHex(cmac.engineDoFinal());
    }

    /** AES-CMAC examples of RFC 4493: empty, one full block, and a partial last block. */
    @Test
    public void aesCmacMatchesRfc4493() throws Exception {
        LogHelper.initLogger("test");
        assertEquals("BB1D6929E95937287FA37D129B756746", cmac(""));
        assertEquals("070A16B46B4D4144F79BDD9DD04A287C", cmac("6BC1BEE22E409F96E93D7E117393172A"));
        assertEquals("DFA66747DE9AE63030CA32611497C827",
                cmac("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E5130C81C46A35CE411"));
    }

    /** Bytes given before a new init are dropped, so the tag covers only the later message. */
    @Test
    public void initAgainStartsAFreshMac() throws Exception {
        LogHelper.initLogger("test");
        CmacSpi cmac = new CmacSpi("AES");
        SecretKeySpec key = new SecretKeySpec(SCUtils.fromHex("2B7E151628AED2A6ABF7158809CF4F3C"), "AES");
        cmac.engineInit(key, null);
        cmac.engineUpdate(new byte[5], 0, 5);
        cmac.engineInit(key, null);
        byte[] data = SCUtils.fromHex("6BC1BEE22E409F96E93D7E117393172A");
        cmac.engineUpdate(data, 0, data.length);
        assertEquals("070A16B46B4D4144F79BDD9DD04A287C", SCUtils.asHex(cmac.engineDoFinal()));
    }
}
