/*
 * Holds the state of a two-device pairing exchange and drives native routines that derive its
 * values: local and remote random nonces, key commitments, a Diffie-Hellman commitment, a short
 * validation code and a link key. Remote values arrive as Base64 strings through the setters and
 * are decoded into byte fields. Local values leave as Base64 through the getters. The DH container
 * must exist before any method reads its keys, or those calls throw NullPointerException;
 * createDHContainer or setRemoteDHPublicKey creates it. The native methods return only a status
 * code, and no Java code in this class assigns the byte fields the getters and comparisons read,
 * such as mCommitment or mLinkKey. clearValues zeroes the buffers and drops the container once an
 * exchange ends.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class InterDeviceSSPProtocol {

    private static final String TAG = "InterDeviceSSPProtocol";

    /**
     * Target width of the string from getValidationCode; shorter codes are left-padded with zeros
     * up to this many characters.
     */
    private static final int VERIFICATION_CODE_LENGTH = 6;
    /**
     * Status the native routines return on success. Most wrappers map it to
     * GDWearSSPProtocol_SUCCESS and any other value to GDWearSSPProtocol_ERROR.
     */
    private static final int GT_OKAY = 0;

    public static final int GDWearSSPProtocol_SUCCESS = 0;
    public static final int GDWearSSPProtocol_ERROR = -1;

    private byte[] mLocalActivationRandomNonce = null;
    /**
     * Filled from Base64 in setRemoteRandomNonce; the local nonce pairs with it in every native
     * call below, in an order chosen by the caller's flag.
     */
    private byte[] mRemoteActivationRandomNonce = null;
    private byte[] mCommitment = null;
    /**
     * Decoded peer commitment, compared byte for byte with mCommitment in confirmCommitment.
     */
    private byte[] mRemoteCommitment = null;
    private byte[] mValidationCode = null;
    private byte[] mDHCommitment = null;
    /**
     * The peer's decoded DH commitment; confirmDHCommitment compares it with
     * mRemoteCalculatedDHCommitment.
     */
    private byte[] mRemoteReceivedDHCommitment = null;
    private byte[] mRemoteCalculatedDHCommitment = null;
    private byte[] mLinkKey = null;
    private String mLocalDeviceID = null;
    private String mRemoteDeviceID = null;

    /**
     * Package-private; holds the local DH key pair, the peer's public key and the derived key. It
     * is null until created and is set back to null by clearValues.
     */
    GTContainerCrypto mDHContainer = null;

    /**
     * Runs nativeInit once per instance, before any other native call can be made on it.
     */
    public InterDeviceSSPProtocol() {
        nativeInit();
    }

    /**
     * Feeds the DH-derived key, both nonces and both device IDs to the native link-key routine.
     * The flag only chooses the order: true puts the local nonce and ID first, false puts the
     * peer's first. Two peers that agree on which device comes first therefore pass identical
     * inputs. A native status of 0 maps to SUCCESS; any other status is logged and maps to ERROR.
     */
    public int calculateLinkKey(boolean isLocalDeviceIDFirst) {
        GTLog.DBGPRINTF(16, TAG, "calculateLinkKey");

        int result;
        if (isLocalDeviceIDFirst) {
            result = nativeCalculateLinkKey(mDHContainer.getDerivedKey(), mLocalActivationRandomNonce, mRemoteActivationRandomNonce, mLocalDeviceID, mRemoteDeviceID);
        } else {
            result = nativeCalculateLinkKey(mDHContainer.getDerivedKey(), mRemoteActivationRandomNonce, mLocalActivationRandomNonce, mRemoteDeviceID, mLocalDeviceID);
        }

        if (result == GT_OKAY) {
            return GDWearSSPProtocol_SUCCESS;
        } else {
            GTLog.DBGPRINTF(16, TAG, "calculateLinkKey Error = " + result);
            return GDWearSSPProtocol_ERROR;
        }
    }

    /**
     * Orders the two public keys and the two nonces the same way calculateLinkKey orders its
     * inputs. Unlike the other wrappers, it returns the native status unmapped. Success is still
     * 0, but a failure carries the native code rather than GDWearSSPProtocol_ERROR.
     */
    public int calculateValidationCode(boolean isLocalDeviceIDFirst) {
        GTLog.DBGPRINTF(16, TAG, "calculate Validation Code");

        if (isLocalDeviceIDFirst) {
            return nativeCalculateValidationCode(mDHContainer.getPublicKey(), mDHContainer.getRemotePublicKey(), mLocalActivationRandomNonce, mRemoteActivationRandomNonce);
        } else {
            return nativeCalculateValidationCode(mDHContainer.getRemotePublicKey(), mDHContainer.getPublicKey(), mRemoteActivationRandomNonce, mLocalActivationRandomNonce);
        }
    }

    /**
     * Overwrites every byte buffer with zeros in place rather than dropping it. Later getters such
     * as getLocalNonce therefore return the Base64 of zero bytes, not null. A new exchange must
     * create the container again before calling any key-dependent method.
     */
    public void clearValues() {
        GTLog.DBGPRINTF(16, TAG, "clearValues");

        if (mLocalActivationRandomNonce != null)
        {
            Arrays.fill(mLocalActivationRandomNonce, (byte)0);
        }
        if (mRemoteActivationRandomNonce != null)
        {
            Arrays.fill(mRemoteActivationRandomNonce, (byte)0);
        }
        if (mCommitment != null)
        {
            Arrays.fill(mCommitment, (byte)0);
        }
        if (mRemoteCommitment != null)
        {
            Arrays.fill(mRemoteCommitment, (byte)0);
        }
        if (mValidationCode != null)
        {
            Arrays.fill(mValidationCode, (byte)0);
        }
        if (mDHCommitment != null)
        {
            Arrays.fill(mDHCommitment, (byte)0);
        }
        if (mRemoteReceivedDHCommitment != null)
        {
            Arrays.fill(mRemoteReceivedDHCommitment, (byte)0);
        }
        if (mRemoteCalculatedDHCommitment != null)
        {
            Arrays.fill(mRemoteCalculatedDHCommitment, (byte)0);
        }
        if (mLinkKey != null)
        {
            Arrays.fill(mLinkKey, (byte)0);
        }

        mLocalDeviceID = null;
        mRemoteDeviceID = null;

        mDHContainer = null;
    }

    /**
     * Always puts local values first and passes true. It mirrors confirmDHCommitment, which puts
     * the peer's values first and passes false.
     */
    public int computeDHCommitment() {
        GTLog.DBGPRINTF(16, TAG, "computeDHCommitment");

        int result = nativeCalculateDHCommitment(mDHContainer.getDerivedKey(), mLocalActivationRandomNonce, mRemoteActivationRandomNonce, mLocalDeviceID, mRemoteDeviceID, true);

        if (result == GT_OKAY) {
            return GDWearSSPProtocol_SUCCESS;
        } else {
            GTLog.DBGPRINTF(16, TAG, "computeDHCommitment Error = " + result);
            return GDWearSSPProtocol_ERROR;
        }
    }

    /**
     * Commits to the local public key, the peer public key and the local nonce, so the local nonce
     * and the remote DH key must be in place first.
     */
    public int computeLocalCommitment() {
        GTLog.DBGPRINTF(16, TAG, "compute Local Commitment");

        int result = nativeComputeCommitment(mDHContainer.getPublicKey(), mDHContainer.getRemotePublicKey(), mLocalActivationRandomNonce);

        if (result == GT_OKAY) {
            return GDWearSSPProtocol_SUCCESS;
        } else {
            GTLog.DBGPRINTF(16, TAG, "generateLocalRandomNonce Error = " + result);
            return GDWearSSPProtocol_ERROR;
        }
    }

    /**
     * Recomputes with the peer's key first and the peer's nonce. It succeeds only if mCommitment
     * byte-equals the received mRemoteCommitment. Arrays.equals gives true when both are null and
     * false when only one is. A native failure returns false without comparing.
     */
    public boolean confirmCommitment() {
        int result = nativeComputeCommitment(mDHContainer.getRemotePublicKey(), mDHContainer.getPublicKey(), mRemoteActivationRandomNonce);

        if (result != GT_OKAY) {
            GTLog.DBGPRINTF(16, TAG, "confirmCommitment Error = " + result);
            return false;
        }

        boolean equal = Arrays.equals(mCommitment, mRemoteCommitment);
        GTLog.DBGPRINTF(16, TAG, "confirmCommitment comparison = " + equal);
        return equal;
    }

    /**
     * Runs the native DH commitment with the peer's nonce and ID first and the flag false. It
     * accepts only if the received value equals mRemoteCalculatedDHCommitment byte for byte; two
     * null arrays also compare equal.
     */
    public boolean confirmDHCommitment() {
        GTLog.DBGPRINTF(16, TAG, "confirmDHCommitment");

        int result = nativeCalculateDHCommitment(mDHContainer.getDerivedKey(), mRemoteActivationRandomNonce, mLocalActivationRandomNonce, mRemoteDeviceID, mLocalDeviceID, false);

        if (result != GT_OKAY) {
            GTLog.DBGPRINTF(16, TAG, "confirmDHCommitment Error = " + result);
            return false;
        }

        boolean equal = Arrays.equals(mRemoteReceivedDHCommitment, mRemoteCalculatedDHCommitment);
        GTLog.DBGPRINTF(16, TAG, "confirmCommitment comparison = " + equal);
        return equal;
    }

    /**
     * A second call keeps the existing container and its keys instead of making a new key pair.
     */
    public void createDHContainer() {
        GTLog.DBGPRINTF(16, TAG, "createDHContainer");

        if (mDHContainer == null) {
            mDHContainer = new GTContainerCrypto();
        } else {
            GTLog.DBGPRINTF(16, TAG, "dHContainer already created");
        }
    }

    native int generateLocalRandomNonce();

    /**
     * Wraps the package-private native call: status 0 becomes SUCCESS, anything else is logged and
     * becomes ERROR.
     */
    public int generateRandomNonce() {
        GTLog.DBGPRINTF(16, TAG, "generateLocalRandomNonce");

        int result = generateLocalRandomNonce();

        if (result == GT_OKAY) {
            return GDWearSSPProtocol_SUCCESS;
        } else {
            GTLog.DBGPRINTF(16, TAG, "generateLocalRandomNonce Error = " + result);
            return GDWearSSPProtocol_ERROR;
        }
    }

    public String getLinkKey() {
        GTLog.DBGPRINTF(16, TAG, "getLinkKey");
        // Base64.DEFAULT wraps long output and ends the text with a newline, as in the other
        // getters. The setters decode with the same flag.
        return Base64.encodeToString(mLinkKey, Base64.DEFAULT);
    }

    public String getLocalCommitment() {
        GTLog.DBGPRINTF(16, TAG, "getLocalCommitment");

        // Returns null rather than encoding when the commitment has not been produced; the other
        // nullable getters behave the same way.
        if (mCommitment == null) {
            return null;
        }

        return Base64.encodeToString(mCommitment, Base64.DEFAULT);
    }

    public String getLocalDHCommitment() {
        GTLog.DBGPRINTF(16, TAG, "getLocalDHCommitment");

        if (mDHCommitment == null) {
            return null;
        }

        return Base64.encodeToString(mDHCommitment, Base64.DEFAULT);
    }

    public String getLocalDHPublicKey() {
        GTLog.DBGPRINTF(16, TAG, "getLocalDHPublicKey");
        // Reads the container directly, so this throws NullPointerException before the container
        // exists.
        return Base64.encodeToString(mDHContainer.getPublicKey(), Base64.DEFAULT);
    }

    public String getLocalNonce() {
        GTLog.DBGPRINTF(16, TAG, "getLocalNonce");

        if (mLocalActivationRandomNonce == null) {
            return null;
        }

        return Base64.encodeToString(mLocalActivationRandomNonce, Base64.DEFAULT);
    }

    public String getValidationCode() {
        GTLog.DBGPRINTF(16, TAG, "getValidationCode");

        String codeString = null;
        try {
            // Each byte becomes one ASCII character, so a 4-byte buffer gives a 4-character
            // string.
            codeString = new String(mValidationCode, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Pad with leading zeros up to the verification code length
        if (codeString.length() < VERIFICATION_CODE_LENGTH) {
            String leadingFiller;
            // The shortfall picks the filler. A code "4821" of length 4 gives 6 - 4 = 2 and
            // becomes "004821". An empty code gives 6, which hits the default and stays empty.
            switch (VERIFICATION_CODE_LENGTH - codeString.length()) {
                case 1:
                    leadingFiller = "0";
                    break;
                case 2:
                    leadingFiller = "00";
                    break;
                case 3:
                    leadingFiller = "000";
                    break;
                case 4:
                    leadingFiller = "0000";
                    break;
                case 5:
                    leadingFiller = "00000";
                    break;
                default:
                    leadingFiller = "";
                    break;
            }

            codeString = leadingFiller + codeString;
        }

        return codeString;
    }

    /**
     * Checks only mRemoteReceivedDHCommitment, the peer's DH commitment, not the plain
     * mRemoteCommitment.
     */
    public boolean isRemoteCommitmentSet() {
        return mRemoteReceivedDHCommitment != null;
    }

    /**
     * Position matches the Java callers: derived key, first nonce, second nonce, first ID, second
     * ID, then the local-or-remote flag.
     */
    native int nativeCalculateDHCommitment(byte[] prk, byte[] mln, byte[] rln, String mlmo, String rlmo, boolean flag);

    native int nativeCalculateLinkKey(byte[] prk, byte[] mln, byte[] rln, String mlmo, String rlmo);

    native int nativeCalculateValidationCode(byte[] mdhpu2, byte[] rdhpu2, byte[] rlm, byte[] rlm1);

    native int nativeComputeCommitment(byte[] mdhpu2, byte[] rdhpu2, byte[] rlm);

    native void nativeInit();

    public void setLocalDeviceID(String localDeviceID) {
        GTLog.DBGPRINTF(16, TAG, "setLocalDeviceID");
        mLocalDeviceID = localDeviceID;
    }

    public void setRemoteCommitment(String base64Commitment) {
        GTLog.DBGPRINTF(16, TAG, "setRemoteCommitment");
        // Base64.decode throws IllegalArgumentException on malformed input before the assignment,
        // so the field keeps its old value; the same holds for the other Base64 setters.
        mRemoteCommitment = Base64.decode(base64Commitment, Base64.DEFAULT);
    }

    public void setRemoteDHCommitment(String base64Commitment) {
        GTLog.DBGPRINTF(16, TAG, "setRemoteCommitment");
        mRemoteReceivedDHCommitment = Base64.decode(base64Commitment, Base64.DEFAULT);
    }

    /**
     * Creates the container on first use, so this can be the first call of an exchange. Any
     * failure while decoding or storing the key is rethrown as IllegalArgumentException with the
     * original cause.
     */
    public void setRemoteDHPublicKey(String encodedKey) {
        GTLog.DBGPRINTF(16, TAG, "setRemoteDHPublicKey");

        if (mDHContainer == null) {
            createDHContainer();
        }

        try {
            mDHContainer.setRemotePublicKey(Base64.decode(encodedKey, Base64.DEFAULT));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid remote public key", e);
        }
    }

    public void setRemoteDeviceID(String remoteDeviceID) {
        GTLog.DBGPRINTF(16, TAG, "setRemoteDeviceID");
        mRemoteDeviceID = remoteDeviceID;
    }

    public void setRemoteRandomNonce(String base64RemoteNonce) {
        GTLog.DBGPRINTF(16, TAG, "setRemoteRandomNonce");
        mRemoteActivationRandomNonce = Base64.decode(base64RemoteNonce, Base64.DEFAULT);
    }
}
