/*
 * Frames and checks messages of a byte protocol. Each message is a two-byte big-endian length that
 * counts the type field plus the body, then a two-byte big-endian type, then the body. Both
 * constructors end in validate(), which rejects a buffer whose length field disagrees with its
 * size, records the type and length, and applies per-type minimum body sizes that depend on the
 * request flag. Accessors return copies, and createResponse answers a presence message (type 1) by
 * comparing its key hash with the caller's.
 */
package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import java.util.Arrays;

public class BtMessage {
    public static boolean DEBUG = true;
    /**
     * createResponse passes this value as the request flag, so its replies are checked with the
     * non-request rules.
     */
    public static boolean ENCRYPTED = false;
    public static final boolean INCOMING = true;
    public static final boolean OUTGOING = false;

    private byte[] data = null;
    private int messageType = -1;
    private int declaredLength = -1;
    private boolean isRequest = true;

    /**
     * Prepends the header to a body. For example, type 1 with a 4-byte body gives a length field
     * of 6 and 8 bytes in all, while a null body gives just the header.
     */
    public BtMessage(boolean message, int type, byte[] data) {
        isRequest = message;
        this.data = buildMessage(type, data);
        validate();
    }

    /**
     * Parses an already framed buffer; the clone keeps later changes by the caller out of the
     * checked bytes, and a null buffer throws before validate runs.
     */
    public BtMessage(boolean message, byte[] data) {
        isRequest = message;
        this.data = data.clone();
        validate();
    }

    /**
     * Reads bytes 6 to 9, just after the two version bytes. The request check on type 1 guarantees
     * these bytes exist; otherwise the copy can throw, and createResponse catches that too.
     */
    private byte[] getPublicKeyHash() throws EntBTSessionException {

        // type 1: presence
        if (messageType != 1) {
            throw new EntBTSessionException("This message type does not contain public key hash");
        }

        byte[] pkeyhash = new byte[4];
        System.arraycopy(data, 6, pkeyhash, 0, 4);
        return pkeyhash;
    }

    private void validate() {

        if (data == null || data.length < 4) {
            throw new IllegalArgumentException("Message header too short");

        } else {

            // The length field must equal the buffer size minus the field's own two bytes; for
            // example, a 10-byte buffer needs 8.
            int hValue = ((data[0] & 0xff) << 8) + (data[1] & 0xff);
            if (hValue > data.length - 2)
                throw new IllegalArgumentException("Message body too short");

            if (hValue < data.length - 2)
                throw new IllegalArgumentException("Message body too long");

            int msgType = +(((data[2] & 0xff) << 8) + (data[3] & 0xff));

            messageType = msgType;

            declaredLength = ((data[0] & 0xff) << 8) + (data[1] & 0xff);
            // Drops the two type bytes, so a length field of 8 leaves 6 body bytes.
            int bodyLength = declaredLength - 2;

            if (isRequest) {

                switch (messageType) {

                    case 1: // presence
                        // Six bytes are the two version bytes plus the four hash bytes that
                        // getPublicKeyHash reads.
                        if (bodyLength < 6)
                            throw new IllegalArgumentException("Message body too short for Presence command");

                        int value = ((data[4]) << 8 & 0xff00) + (data[5] & 0xff);

                        if (value != 0)
                            throw new IllegalArgumentException("Unsupported protocol version " + value);
                        break;

                    case 2: // session key request
                        // 256 bytes is the amount that getModulus copies.
                        if (bodyLength < 256)
                            throw new IllegalArgumentException("Message body too short for Request Session Key command");
                        break;

                    default:
                }

            } else {

                switch (messageType) {

                    case 2: // session key request
                        if (bodyLength < 256)
                            throw new IllegalArgumentException("SessionKey response too short");
                        break;

                    case 3: // session key
                        if (bodyLength < 256)
                            throw new IllegalArgumentException("SessionKey response too short");
                        break;

                    default:
                }
            }
        }
    }

    /**
     * A null body becomes empty. Type codes above 12 are rejected except 100, and only the low 16
     * bits of the type are written.
     */
    private static byte[] buildMessage(int msgType, byte[] data) {

        byte[] buffer;

        if (data == null) {
            buffer = new byte[0];
        } else {
            buffer = data;
        }

        if (buffer.length > 65535)
            throw new IllegalArgumentException("Message data too long.");

        if (msgType > 12 && msgType != 100)
            throw new IllegalArgumentException("Message code out of range.");

        byte[] msg;
        msg = new byte[4 + buffer.length];
        int length = 2 + buffer.length;
        msg[0] = (byte) ((length >> 8) & 0xff);
        msg[1] = (byte) (length & 0xff);
        msg[2] = (byte) ((msgType >> 8) & 0xff);
        msg[3] = (byte) (msgType & 0xff);

        if (buffer.length > 0)
            System.arraycopy(buffer, 0, msg, 4, buffer.length);

        return msg;
    }

    /**
     * Result 2 means this message's key hash equals key, and 1 means it does not. Any failure,
     * such as this message not being type 1, also gives 1.
     */
    public BtMessage createResponse(byte[] key) {

        try {
            byte[] pkeyHash = getPublicKeyHash();

            byte[] resultList;

            if (Arrays.equals(pkeyHash, key)) {
                resultList = new byte[]{0x00, 0x00, 0x00, 0x02};
            } else {
                resultList = new byte[]{0x00, 0x00, 0x00, 0x01};
            }

            return new BtMessage(ENCRYPTED, 1, resultList);
        } catch (Exception e) {
            return new BtMessage(ENCRYPTED, 1, new byte[]{0x00, 0x00, 0x00, 0x01});
        }

    }

    public byte[] getData() {
        return data.clone();
    }

    /**
     * Works only for type 2, for which validate ensured at least 256 body bytes in either
     * direction. Returns the first 256 body bytes when onlyPublicModulus is set; otherwise returns
     * the whole body, the modulus plus anything after it.
     */
    public byte[] getModulus(boolean onlyPublicModulus) throws EntBTSessionException {

        if (messageType != 2)
            throw new EntBTSessionException("This message type does not contain public key modulus");

        byte[] pkModulus = new byte[256];

        System.arraycopy(data, 4, pkModulus, 0, 256);

        byte[] options = new byte[data.length - 4];

        System.arraycopy(data, 4, options, 0, options.length);

        if (onlyPublicModulus)
            options = pkModulus;

        return options;
    }

    public int getMessageType() {
        return messageType;
    }

    public byte[] getBody() {

        int length = getBodyLength();

        byte[] body = new byte[length];

        System.arraycopy(data, 4, body, 0, (body.length));

        return body;
    }

    public int getBodyLength() {

        return this.declaredLength - 2;
    }

    public byte[] getHeader() {
        byte[] header = new byte[4];
        System.arraycopy(data, 0, header, 0, 4);
        return header;
    }

    public String toString() {
        return HexUtil.toHexString(data);
    }

}
