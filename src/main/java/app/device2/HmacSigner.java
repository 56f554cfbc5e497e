/*
 * Computes a Base64 HMAC-SHA512 over a sequence of strings, using a key built in the constructor.
 * Callers feed each value with update, which appends its UTF-8 bytes to the running MAC, then call
 * sign to get the result. doFinal resets the Mac, so the same instance can start a new signature
 * afterwards. The Mac is unsynchronized state, so only one thread at a time should build a
 * signature.
 */
package app.device2;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {
    private static final byte[] EMPTY_INPUT = new byte[0];
    private final transient Mac mac;

    public HmacSigner() {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(Base64.decode("fhDdracKIk9mt8MyNXZOSvbAcgn2oBy8tCYogErYjvvPjKrKoZUAPox4HTVxV8PxEApAderJ9W3zQAcJxbMUYA==", 0), "HmacSHA512");
            this.mac = Mac.getInstance("HmacSHA512");
            this.mac.init(secretKeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Algorithm or key failures become an unchecked RuntimeException, so the constructor
            // declares no checked exceptions.
            throw new RuntimeException("Error: " + e);
        }
    }

    public String sign() {
        // An empty update adds no data, so the digest equals that of calling doFinal directly.
        this.mac.update(EMPTY_INPUT);
        return Base64.encodeToString(this.mac.doFinal(), 2);
    }

    public void update(String value) {
        if (value != null) {
            try {
                this.mac.update(value.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Error: " + e);
            }
        } else {
            // Null is rejected instead of being skipped, so a missing value can't silently drop
            // out of the signed input.
            throw new IllegalArgumentException("No argument can be null.");
        }
    }
}
