package com.garrobex.emalib.util;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * SecureCharValue is a class for storing sensitive lettered data. The value is
 * kept encrypted and only the encrypted form is written to a Parcel; it is
 * decrypted on demand after being read from the parcel.
 */
public class SecureCharValue implements Parcelable {
    public static final Parcelable.Creator<SecureCharValue> CREATOR = new Parcelable.Creator<SecureCharValue>() {
        @Override
        public SecureCharValue[] newArray(int arg0) {
            return new SecureCharValue[arg0];
        }

        @Override
        public SecureCharValue createFromParcel(Parcel arg0) {
            return new SecureCharValue(arg0);
        }

    };
    int length;
    char[] chars;
    byte[] utf8Bytes;
    byte[] encryptedData;

    /**
     * Only the ciphertext is read, and chars stay null until getChars decrypts them. utf8Bytes is
     * not restored.
     */
    protected SecureCharValue(Parcel in) {
        int encryptedSize = in.readInt();

        if (encryptedSize > 0) {
            length = in.readInt();
            encryptedData = new byte[encryptedSize];
            in.readByteArray(encryptedData);
        }
    }

    /**
     * Create a new secure password string with encryption on.
     *
     * @param str
     *                 String value to be encrypted
     */
    public SecureCharValue(String str) {
        this(str.toCharArray());
    }

    /**
     * Create a new secure password byte array with encryption on.
     * 
     * @param bytes
     *                 A byte array to be encrypted
     */
    public SecureCharValue(byte[] bytes) {
        this(bytes, null);
    }

    /**
     * Create a new secure password byte array.
     * 
     * @param bytes
     *                     A byte array
     * @param charset
     *                     UTF_8 or else don't indicate charset
     */
    public SecureCharValue(byte[] bytes, String charset) {
        // The bytes are stored as given. Only with "UTF-8" are they decoded and encrypted.
        // Otherwise chars and encryptedData stay null, length is 0, and writeToParcel writes size
        // 0.
        if ("UTF-8".equals(charset)) {
            ByteBuffer inputBuffer =  ByteBuffer.wrap(bytes);
            CharBuffer decoded = StandardCharsets.UTF_8.decode(inputBuffer);
            // limit is the decoded char count. For example, the two bytes 0xC3 0xA9 give one char.
            char[] chars = new char[decoded.limit()];
            decoded.get(chars);
            // The decoder's backing array holds a plaintext copy, so it is zeroed.
            Arrays.fill(decoded.array(), (char) 0x00);
            setChars(chars);
        }
        utf8Bytes = bytes;
    }

    /**
     * Create a new secure password char array with encryption on.
     * 
     * @param chars
     *                 A char array to be encrypted
     */
    public SecureCharValue(char[] chars) {
        setChars(chars);
    }

    @SuppressLint("GetInstance")
    private static byte[] encrypt(char[] chars) {
        byte[] result = null;
        try {
            CharBuffer inputBuffer =  CharBuffer.wrap(chars);

            ByteBuffer encoded = StandardCharsets.UTF_8.encode(inputBuffer);
            // limit, not capacity, is the encoded length, because the backing array may be larger.
            byte[] byteBuffer = new byte[encoded.limit()];
            encoded.get(byteBuffer);
            Arrays.fill(encoded.array(), (byte) 0x00);
            CryptoHelper cryptoHelper = new CryptoHelper();
            result = cryptoHelper.encryptGcm(byteBuffer);
            Arrays.fill(byteBuffer, (byte) 0x00);
        } catch (final GeneralSecurityException e) {
            // Ignore data loss
        }

        return result;
    }

    @SuppressLint("GetInstance")
    private static char[] decrypt(byte[] data, int length) {
        char[] result = null;
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] byteArray = cryptoHelper.decryptGcm(data);
            ByteBuffer inputBuffer = ByteBuffer.wrap(byteArray);
            CharBuffer decoded = StandardCharsets.UTF_8.decode(inputBuffer);
            // The decoder's array can be longer than the char count, so it is cut to the stored
            // length.
            result = Arrays.copyOfRange(decoded.array(), 0, length);
            Arrays.fill(inputBuffer.array(), (byte) 0x00);
            Arrays.fill(decoded.array(), (char) 0x00);

        } catch (GeneralSecurityException e) {
            // Ignore data loss
        }
        return result;
    }

    public char[] getChars() {
        // Decrypts on first use and caches the result in chars.
        if (chars == null && (encryptedData != null)) {
            chars = decrypt(encryptedData, length);
        }
        return chars;
    }

    /**
     * Get Password from secure value.
     *
     * @return A String
     */
    public String getString() {
        char[] chars = getChars();
        if (chars != null) {
            return new String(chars);
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        SecureCharValue that = (SecureCharValue) obj;
        // Uses getChars, so comparing may decrypt either value.
        return new EqualsBuilder().append(length, that.length).append(getChars(), that.getChars()).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(length).append(getChars()).toHashCode();
    }

    /**
     * Set Chars to secure password.
     */
    public void setChars(char[] chars) {
        // Old arrays are zeroed first. The given array is held without copying, and null leaves
        // the value empty.
        wipe();
        if (chars != null) {
            this.chars = chars;
            this.length = this.chars.length;
            this.encryptedData = encrypt(chars);
        }
    }

    /**
     * Get byte array in UTF-8 format from secure value.
     */
    public byte[] getUtf8Bytes() {
        char[] chars = getChars();
        // Encoded once and cached, so later calls return the same array.
        if (utf8Bytes == null && (chars != null)) {
            CharBuffer inputBuffer =  CharBuffer.wrap(chars);
            ByteBuffer encoded = StandardCharsets.UTF_8.encode(inputBuffer);
            utf8Bytes = new byte[encoded.limit()];
            encoded.get(utf8Bytes);
            Arrays.fill(encoded.array(), (byte) 0x00);
        }
        return utf8Bytes;
    }

    /**
     * Check if internal data is empty.
     * @return True if both internal char and byte arrays contain no data.
     */
    public boolean isEmpty() {
        char[] chars = getChars();
        byte[] bytes = getUtf8Bytes();
        // Empty unless there are chars with nonzero length or a nonempty byte array.
        return !(((chars != null) && (length != 0)) || ((bytes != null) && (bytes.length != 0)));
    }

    /**
     * Wipe internal data.
     * Afterwards, this SecureCharValue represents and empty char array.
     */
    public void wipe() {
        if (chars != null) {
            Arrays.fill(chars, (char) 0x00);
            chars = null;
        }

        if (encryptedData != null) {
            Arrays.fill(encryptedData, (byte) 0x00);
            encryptedData = null;
        }

        if (utf8Bytes != null) {
            Arrays.fill(utf8Bytes, (byte) 0x00);
            utf8Bytes = null;
        }

        length = 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the ciphertext is written. An empty value or failed encryption writes size 0, which
        // reads back as empty.
        int encryptedSize = (encryptedData != null) ? encryptedData.length : 0;
        out.writeInt(encryptedSize);
        if (encryptedSize > 0) {
            out.writeInt(length);
            out.writeByteArray(encryptedData);
        }
    }
}
