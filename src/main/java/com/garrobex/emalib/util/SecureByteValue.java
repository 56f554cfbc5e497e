package com.garrobex.emalib.util;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * SecureByteValue is a class for storing sensitive byte data. When encryption
 * is on, the value is encrypted when written to a Parcel and decrypted when
 * read back from it.
 */
public class SecureByteValue implements Parcelable {
    /**
     * CREATOR is a parcelable creator.
     */
    public static final Parcelable.Creator<SecureByteValue> CREATOR = new Creator<SecureByteValue>() {
        @Override
        public SecureByteValue[] newArray(int arg0) {
            return new SecureByteValue[arg0];
        }

        @Override
        public SecureByteValue createFromParcel(Parcel arg0) {
            return new SecureByteValue(arg0);
        }
    };

    private final boolean encrypted;
    private int length;
    private byte[] data;

    /**
     * Reads the layout writeToParcel writes: a flag byte, then either size, length and ciphertext,
     * or length and plain bytes. A size of 0 leaves data null and length 0.
     */
    protected SecureByteValue(Parcel in) {
        encrypted = in.readByte() != 0; // If encrypted == 0 then not encrypted
        if (encrypted) {
            int encryptedSize = in.readInt();

            if (encryptedSize > 0) {
                length = in.readInt();
                // readByteArray needs an array of exactly the written length, so the size is read
                // first.
                byte[] encryptedData = new byte[encryptedSize];
                in.readByteArray(encryptedData);
                if (encryptedSize > 0)
                    data = decrypt(encryptedData, length);
            }
        } else {
            length = in.readInt();
            data = in.createByteArray();

        }
    }

    /**
     * Create a new secure value for byte array with the encryption on.
     *
     * @param data
     *                 Byte data
     */
    public SecureByteValue(byte[] data) {
        // Encryption defaults to on.
        this(data, true);
    }

    /**
     * Create a new secure value for byte array.
     *
     * @param data
     *                 byte data
     * @param encrypted
     *                 if the data need to be encrypted
     */
    public SecureByteValue(byte[] data, boolean encrypted) {
        this.data = data;
        // data must not be null, and it is kept as given rather than copied.
        this.length = data.length;
        this.encrypted = encrypted;
    }

    /**
     * Returns null on a crypto failure, which writeToParcel records as size 0.
     */
    @SuppressLint("GetInstance")
    private static byte[] encrypt(byte[] data) {
        byte[] result = null;
        try {
            ByteBuffer inputBuffer = ByteBuffer.wrap(data);
            byte[] inputData = new byte[inputBuffer.limit()];
            inputBuffer.get(inputData);
            CryptoHelper cryptoHelper = new CryptoHelper();
            result = cryptoHelper.encryptGcm(inputData);
            Arrays.fill(inputData, (byte) 0x00);
        } catch (GeneralSecurityException e) {
            // Ignore data loss
        }
        return result;
    }

    /**
     * Returns null when decryption fails, and the caller then keeps the length it read with null
     * data.
     */
    @SuppressLint("GetInstance")
    private static byte[] decrypt(byte[] encryptedData, int length) {
        byte[] result = null;
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] decryptedData = cryptoHelper.decryptGcm(encryptedData);
            ByteBuffer inputBuffer = ByteBuffer.wrap(decryptedData);
            // Only the first length bytes of the plaintext are kept. If length is larger, the copy
            // is padded with zeros.
            result = Arrays.copyOfRange(inputBuffer.array(), 0, length);
            Arrays.fill(inputBuffer.array(), (byte) 0x00);
        } catch (GeneralSecurityException e) {
            // Ignore data loss
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SecureByteValue that = (SecureByteValue) obj;
        // Compares length and byte contents, not array identity.
        return new EqualsBuilder().append(length, that.length).append(getData(), that.getData()).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(length).append(data).toHashCode();
    }

    public byte[] getData() {
            return data;
        }

    /**
     * Wipe internal data.
     * Afterwards, this SecureByteValue represents and empty byte array.
     */
    public void wipe() {
        if (data != null) {
            Arrays.fill(data, (byte) 0x00);
            data = null;
        }
        // After wiping, getData returns null and length is 0.
        length = 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order must match the Parcel constructor.
        out.writeByte((byte) (encrypted ? 1 : 0));

        if (encrypted) {
            byte[] encryptedData = (data != null) ? encrypt(data) : null;
            int encryptedSize = (encryptedData != null) ? encryptedData.length : 0;
            out.writeInt(encryptedSize);
            if (encryptedSize > 0) {
                out.writeInt(length);
                out.writeByteArray(encryptedData);
            }
        } else {
            out.writeInt(length);
            out.writeByteArray(data);
        }
    }
}
