/*
 * Holds one certificate entry's settings as public final fields: encoded certificate bytes, an
 * alias, the certificate type, a password, strict/trusted/revocable flags, a depth and an optional
 * chain. Constructors that take a String Base64-decode it first; those that take bytes store the
 * given array itself. Every constructor funnels into one of the two nine-argument forms. The
 * five-argument forms fix strict=true and trusted=false, and each form with fewer than nine
 * arguments uses depth 0 and a null chain.
 */
package app.device2;

import android.util.Base64;

import com.garrobex.emalib.util.CertType;
import com.garrobex.emalib.util.SecureCharValue;

import java.security.cert.Certificate;

public final class CertificateConfig {
    public final byte[] encoded;
    public final String alias;
    public final boolean strict;
    public final boolean revocable;
    public final boolean trusted;
    public final CertType certType;
    public final int depth;
    /**
     * Kept private and reached through getPassword. Both nine-argument constructors replace null
     * with a SecureCharValue wrapping a null char array, so this field is never null.
     */
    private final SecureCharValue password;
    public final Certificate[] chain;

    public CertificateConfig(String alias, String encodedBase64, CertType certType, SecureCharValue password, boolean strict, boolean trusted, boolean revocable) {
        this(alias, encodedBase64, certType, password, strict, trusted, revocable, 0, null);
    }

    public CertificateConfig(String alias, byte[] encoded, CertType certType, SecureCharValue password, boolean strict, boolean trusted, boolean revocable, int depth, Certificate[] chain) {
        this.alias = alias;
        this.encoded = encoded;
        this.certType = certType;
        if (password == null) {
            password = new SecureCharValue((char[]) null);
        }
        this.password = password;
        this.strict = strict;
        this.depth = depth;
        this.revocable = revocable;
        this.chain = chain;
        this.trusted = trusted;
    }

    public SecureCharValue getPassword() {
        return this.password;
    }

    public CertificateConfig(String alias, String encodedBase64, CertType certType, SecureCharValue password, boolean strict, boolean trusted, boolean revocable, int depth, Certificate[] chain) {
        this.alias = alias;
        // A null string leaves encoded null instead of failing. getBytes uses the default charset,
        // which covers the ASCII-only Base64 alphabet.
        this.encoded = encodedBase64 != null ? Base64.decode(encodedBase64.getBytes(), 0) : null;
        this.certType = certType;
        if (password == null) {
            password = new SecureCharValue((char[]) null);
        }
        this.password = password;
        this.strict = strict;
        this.depth = depth;
        this.revocable = revocable;
        this.chain = chain;
        this.trusted = trusted;
    }

    public CertificateConfig(String alias, String encodedBase64, CertType certType, String passwordText, boolean revocable) {
        // A null passwordText still yields a SecureCharValue (over a null array), the same shape
        // the main constructor builds for a null password.
        this(alias, encodedBase64, certType, new SecureCharValue(passwordText != null ? passwordText.toCharArray() : null), true, false, revocable, 0, null);
    }

    public CertificateConfig(String alias, byte[] encoded, CertType certType, SecureCharValue password, boolean revocable) {
        this(alias, encoded, certType, password, true, false, revocable, 0, null);
    }

    public CertificateConfig(String alias, byte[] encoded, CertType certType, String passwordText, boolean strict, boolean trusted, boolean revocable, int depth, Certificate[] chain) {
        // Converts the text password to a SecureCharValue and delegates, so both password forms
        // end in the same nine-argument byte[] constructor.
        this(alias, encoded, certType, new SecureCharValue(passwordText != null ? passwordText.toCharArray() : null), strict, trusted, revocable, depth, chain);
    }
}
