package app.otp;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtpGeneratorTest {

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** The BB2FA code: HmacSHA512 over 30-second steps, checked against the RFC 6238 vectors. */
    @Test
    public void timeBasedSha512CodesMatchRfc6238() throws Exception {
        byte[] seed = ascii("1234567890123456789012345678901234567890123456789012345678901234");
        assertEquals("90693936", OtpGenerator.generateOtp(seed, 59L / 30, 8, "HmacSHA512"));
        assertEquals("25091201", OtpGenerator.generateOtp(seed, 1111111109L / 30, 8, "HmacSHA512"));
        assertEquals("47863826", OtpGenerator.generateOtp(seed, 20000000000L / 30, 8, "HmacSHA512"));
    }

    @Test
    public void shortCodesKeepLeadingZerosAndFollowTheCounter() throws Exception {
        byte[] seed = ascii("12345678901234567890");
        // RFC 4226 HOTP values, six digits
        assertEquals("755224", OtpGenerator.generateOtp(seed, 0, 6, "HmacSHA1"));
        assertEquals("287082", OtpGenerator.generateOtp(seed, 1, 6, "HmacSHA1"));
        assertEquals("399871", OtpGenerator.generateOtp(seed, 8, 6, "HmacSHA1"));
        assertEquals("68254676", OtpGenerator.generateOtp(seed, 5, 8, "HmacSHA1"));
        // the value 26920 is left-padded to six digits
        assertEquals("026920", OtpGenerator.generateOtp(seed, 30, 6, "HmacSHA1"));
    }

    @Test(expected = NoSuchAlgorithmException.class)
    public void unknownAlgorithmFails() throws Exception {
        OtpGenerator.generateOtp(ascii("seed"), 1, 6, "HmacNone");
    }
}
