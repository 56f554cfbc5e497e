/*
 * Holds the per-peer state of an encrypted link between two devices: a DH container
 * (mdHContainer), keys derived from it for each direction, a send nonce counter, signature helpers
 * and the last received message. createDHContainer must be called first, because most other
 * methods use mdHContainer with no null check. setDHRemotePublicKey then supplies the peer's key
 * and marks the connection ready. The first encryptDataToSend or decryptReceivedData call derives
 * and caches the key for its direction from both public keys, and each encryption consumes one
 * nonce. All public methods are synchronized on the instance, so the counter and the cached keys
 * change under one lock.
 */
package com.solmetro.gt.interdevice_icc;

import android.annotation.SuppressLint;

import com.solmetro.gt.interdevice_icc.data.InterDeviceMessageHolder;
import com.solmetro.gt.ndkproxy.icc.GTContainerCrypto;
import com.solmetro.gt.ndkproxy.icc.ICCCoreProtocolHelpers;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class InterDeviceConnection {
    private static final String TAG = InterDeviceConnection.class.getSimpleName();

    /**
     * Fixed prefix of the bytes that are signed and verified for the container signature; both
     * peers must use the same value.
     */
    private static final String CONTAINER_ID = "container_id";

    private GTContainerCrypto mdHContainer = null;

    private String mPackageName = null;
    private String mRemoteDeviceID = null;
    private boolean mIsInitiatingDevice = false;

    /**
     * Stays -1 until setAuthSequenceID is called; this class only stores it and hands it back.
     */
    private int mAuthSequenceID = -1;
    /**
     * The constructor resets this to 0, so the first nonce sent is "000000000".
     */
    private int mTXNonceSequenceID = -1;

    /**
     * Cached once derived. Null means not derived yet or the last derivation failed, and
     * derivation is tried again on the next call.
     */
    private byte[] mTxKey = null;
    private byte[] mRxKey = null;

    String mGDClientLibraryVersion = null;

    private InterDeviceMessageHolder mCurrentRXDataMessage = null;

    /**
     * Set true by a successful setDHRemotePublicKey; nothing in this class sets it back to false.
     */
    private boolean mConnectionReady = false;

    public InterDeviceConnection(String theAppPackage, boolean isInitiatingDevice) 
    {
        GTLog.DBGPRINTF(16, TAG, " GDWearInterDeviceConnection( ) packageName = " + theAppPackage + "\n");
        this.mTxKey = null;
        this.mRxKey = null;
        this.mPackageName = theAppPackage;
        this.mIsInitiatingDevice = isInitiatingDevice;
        this.mTXNonceSequenceID = 0;
    }

    private byte[] convertIntToByteArray(int value) 
    {
        // writeInt emits four big-endian bytes, so 1 becomes {0, 0, 0, 1} and 258 becomes {0, 0,
        // 1, 2}. Null is returned only if an IOException is caught.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] bytes = null;

        try {
            dos.writeInt(value);
            dos.close();
            bytes = baos.toByteArray();
            baos.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return bytes;
    }

    private byte[] generateDerivedKey(boolean isInitiatingDevice) 
    {
        GTLog.DBGPRINTF(16, TAG, " generateDerivedKey( )\n");
        byte[] local_DH = null;
        byte[] remote_DH = null;
        local_DH = this.mdHContainer.getPublicKey();
        remote_DH = this.mdHContainer.getRemotePublicKey();
        // Until the remote public key is set, this returns null, and both callers then return null
        // themselves.
        if ((local_DH == null) || (remote_DH == null)) {
            return null;
        }
        // Both sides must concatenate the keys in the same order: initiator's key first
        String keyStr = null;
        // encryptDataToSend passes true and decryptReceivedData passes false, so the TX key comes
        // from local+remote and the RX key from remote+local. Each side's TX key therefore equals
        // the peer's RX key. The key bytes are decoded as UTF-16 text before they are joined, and
        // the peer must decode them the same way.
        if (isInitiatingDevice) {
            keyStr = new String(local_DH, StandardCharsets.UTF_16);
            keyStr = keyStr.concat(new String(remote_DH, StandardCharsets.UTF_16));
        } else {
            keyStr = new String(remote_DH, StandardCharsets.UTF_16);
            keyStr = keyStr.concat(new String(local_DH, StandardCharsets.UTF_16));
        }

        return this.mdHContainer.deriveKeyFromDHSharedKey(keyStr);

    }

    @SuppressLint("DefaultLocale")
    private String getNonce() 
    {
        GTLog.DBGPRINTF(16, TAG, " getNonce( )\n");
        // Zero-pads to nine digits and then advances the counter: 0 gives "000000000" and 42 gives
        // "000000042". Past 999999999 the string just grows longer.
        String formatted = String.format("%09d", this.mTXNonceSequenceID);
        this.mTXNonceSequenceID += 1;

        return formatted;
    }

    public synchronized void createDHContainer() 
    {
        GTLog.DBGPRINTF(16, TAG, " createDHContainer( )\n");
        this.mdHContainer = new GTContainerCrypto();

    }

    public synchronized byte[] decryptReceivedData(byte[] encryptedTXData) 
    {
        GTLog.DBGPRINTF(16, TAG, " decryptReceivedData( )\n");
        // A failed derivation leaves mRxKey null, so the next call tries again; until then this
        // returns null.
        if (this.mRxKey == null) {
            this.mRxKey = generateDerivedKey(false);
            if (this.mRxKey == null) {
                return null;
            }
        }

        return this.mdHContainer.decryptDataUsingCCM(encryptedTXData, this.mRxKey);
    }

    public synchronized byte[] encryptDataToSend(byte[] clearTXData) 
    {
        GTLog.DBGPRINTF(16, TAG, " encryptDataToSend( )\n");
        if (this.mTxKey == null) {
            this.mTxKey = generateDerivedKey(true);
            if (this.mTxKey == null) {
                return null;
            }
        }

        // getNonce runs only after a key exists, so a call that returns null consumes no nonce
        // number.
        return this.mdHContainer.encryptDataUsingCCM(clearTXData, this.mTxKey, getNonce());

    }

    public synchronized int getAuthSequenceID() 
    {
        GTLog.DBGPRINTF(16, TAG, " getAuthSequenceID( )\n");
        return this.mAuthSequenceID;
    }

    public synchronized String getCurrentContainerSignature() 
    {
        String returnStrValue = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The signed bytes are the prefix, then the local public key, then the remote one. The
        // peer's verifyRemoteContainerSignature puts its remote key before its local one, which
        // rebuilds the same byte sequence.
        byte[] containerId = CONTAINER_ID.getBytes();
        byte[] local_DH = null;
        byte[] remote_DH = null;
        local_DH = this.mdHContainer.getPublicKey();
        remote_DH = this.mdHContainer.getRemotePublicKey();
        if ((local_DH == null) || (remote_DH == null)) {
            return null;
        }

        outputStream.write(containerId, 0, containerId.length);
        outputStream.write(local_DH, 0, this.mdHContainer.getPublicKey().length);
        outputStream.write(remote_DH, 0, this.mdHContainer.getRemotePublicKey().length);

        // The signing key here is mdHContainer.getDerivedKey(), passed in the slot that other
        // callers fill with a signer string, and not mTxKey or mRxKey.
        returnStrValue = this.mdHContainer.createSignature(this.mdHContainer.getDerivedKey(), outputStream.toByteArray());

        return returnStrValue;
    }

    public synchronized InterDeviceMessageHolder getCurrentRXDataMessage() 
    {
        GTLog.DBGPRINTF(16, TAG, " getCurrentRXDataMessage( )\n");
        return this.mCurrentRXDataMessage;
    }

    public synchronized String getCurrentRXDataMessageFileAttachmentValue(String attachmentName) 
    {
        String attachmentFilename = null;
        GTLog.DBGPRINTF(16, TAG, " getCurrentRXDataMessageFileAttachment( )\n");
        // With no message held, the result is null.
        if (this.mCurrentRXDataMessage != null) {
            attachmentFilename = this.mCurrentRXDataMessage.getAttachmentFilenameValue(attachmentName);
        }

        return attachmentFilename;
    }

    public synchronized byte[] getDHLocalPublicKey() 
    {
        byte[] localDHPublicKey = null;

        GTLog.DBGPRINTF(16, TAG, " getDHContainer( )\n");
        
        localDHPublicKey = this.mdHContainer.getPublicKey();

        return localDHPublicKey;
    }

    public synchronized String getDHLocalPublicKeySignature(String signingKey) 
    {
        String localDHPublicKeySignature = null;

        GTLog.DBGPRINTF(16, TAG, " getDHLocalPublicKeySigniture( )\n");

        localDHPublicKeySignature = ICCCoreProtocolHelpers.returnPublicDHKeyHash(this.mdHContainer, signingKey);

        return localDHPublicKeySignature;
    }

    public synchronized String getGDClientLibraryVersionSignature(String remoteSignerLibVersion,
                                                                  String localSignerLibVersion) 
    {
        String returnSignatureData = null;
        GTLog.DBGPRINTF(16, TAG, " getGDClientLibraryVersionSignature( )\n");

        // remoteSignerLibVersion goes in as the signing-key argument and the bytes of
        // localSignerLibVersion as the data. The no-argument getBytes uses the platform default
        // charset, so both sides must encode with the same charset.
        returnSignatureData = this.mdHContainer.createSignature(remoteSignerLibVersion, localSignerLibVersion.getBytes());

        return returnSignatureData;
    }

    public synchronized String getGDClientVersion() 
    {
        GTLog.DBGPRINTF(16, TAG, " getGDClientVersion( )\n");
        return this.mGDClientLibraryVersion;
    }

    public synchronized String getPackageName() 
    {
        return this.mPackageName;
    }

    public synchronized String getRemoteDeviceID() 
    {
        GTLog.DBGPRINTF(16, TAG, " getRemoteDeviceID( )\n");
        return this.mRemoteDeviceID;
    }

    public synchronized String getSequenceNumberSignature(String remoteSignerLibVersion,
                                                          int localSequenceNumber) 
    {
        String returnSignatureData = null;
        GTLog.DBGPRINTF(16, TAG, " getSequenceNumberSignature( )\n");

        // The sequence number is signed as its four big-endian bytes, the same encoding that
        // verifySequenceNumberSignature uses.
        returnSignatureData = this.mdHContainer.createSignature(remoteSignerLibVersion, convertIntToByteArray(localSequenceNumber));

        return returnSignatureData;
    }

    public synchronized boolean isConnectionReady() 
    {
        return this.mConnectionReady;
    }

    public synchronized void setAuthSequenceID(int authSequenceID) 
    {
        GTLog.DBGPRINTF(16, TAG, " setAuthSequenceID( ) sequence ID = " + authSequenceID + "\n");
        this.mAuthSequenceID = authSequenceID;
    }

    public synchronized void setCurrentRXDataMessage(InterDeviceMessageHolder dataMessage) 
    {
        GTLog.DBGPRINTF(16, TAG, " setCurrentRXDataMessage( )\n");

        this.mCurrentRXDataMessage = dataMessage;

    }

    public synchronized void setCurrentRXDataMessageFileAttachment(String attachmentName, String attachmentFile) 
    {
        GTLog.DBGPRINTF(16, TAG, " setCurrentRXDataMessageFileAttachment( )\n");
        if (this.mCurrentRXDataMessage != null) {
            this.mCurrentRXDataMessage.addAttachmentFilename(attachmentName, attachmentFile);
        }
    }

    public synchronized boolean setDHRemotePublicKey(byte[] publicBytes) 
    {
        boolean setOK = false;
        GTLog.DBGPRINTF(16, TAG, " setDHRemotePublicKey( )\n");
        try {
            // Any exception from the container is caught and reported as false, and
            // mConnectionReady keeps its previous value.
            this.mdHContainer.setRemotePublicKey(publicBytes);
        } catch (Exception e) {
            GTLog.DBGPRINTF(12, TAG, "processConReq(): " + e.getMessage() + "\n");
            return setOK;
        }
        setOK = true;
        this.mConnectionReady = true;

        return setOK;
    }

    public synchronized void setGDClientVersion(String clienLibraryVersion) 
    {
        GTLog.DBGPRINTF(16, TAG, " setGDClientVersion( ) GDClientLibraryVersion = " + clienLibraryVersion + "\n");
        this.mGDClientLibraryVersion = clienLibraryVersion;
    }

    public synchronized void setRemoteDeviceID(String remoteDeviceID) 
    {
        GTLog.DBGPRINTF(16, TAG, " setRemoteDeviceID( ) remote Device ID = " + remoteDeviceID + "\n");
        this.mRemoteDeviceID = remoteDeviceID;

    }

    public synchronized boolean verifyGDClientLibraryVersion(String localClientLibraryVersion,
                                                             String remoteSignerLibVersion, String remoteClientLibraryVersionSignature) 
    {
        boolean signatureVerified = false;
        GTLog.DBGPRINTF(16, TAG, " verifyGDClientLibraryVersion( )\n");
        // A null or empty signature or signer returns false before the container is consulted.
        if ((remoteClientLibraryVersionSignature == null) || (remoteClientLibraryVersionSignature.equals("")) || (remoteSignerLibVersion == null) || (remoteSignerLibVersion.equals(""))) {
            GTLog.DBGPRINTF(16, TAG, " verifyGDClientLibraryVersion( ) cant validate signature\n");
            return false;
        }

        signatureVerified = this.mdHContainer.verifyRemoteSignature(remoteSignerLibVersion, localClientLibraryVersion.getBytes(), remoteClientLibraryVersionSignature);

        return signatureVerified;
    }

    public synchronized boolean verifyRemoteContainerSignature(String signature) 
    {
        boolean verify = false;
        byte[] containerId = null;

        GTLog.DBGPRINTF(16, TAG, " verifyRemoteContainerSignature( )\n");
        // Null or empty input is rejected before any key material is read.
        if ((signature == null) || (signature.equals(""))) {
            GTLog.DBGPRINTF(16, TAG, " verifyRemoteContainerSignature( ) Remote Signature invalid\n");
            return verify;
        }

        // The remote side signed with its own key first, so the order is reversed here
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        containerId = CONTAINER_ID.getBytes();
        outputStream.write(containerId, 0, containerId.length);
        // Both public keys must already be set, because their lengths are read directly.
        outputStream.write(this.mdHContainer.getRemotePublicKey(), 0, this.mdHContainer.getRemotePublicKey().length);
        outputStream.write(this.mdHContainer.getPublicKey(), 0, this.mdHContainer.getPublicKey().length);

        // Verification uses the same container-derived key that getCurrentContainerSignature signs
        // with.
        verify = this.mdHContainer.verifyRemoteSignature(signature, outputStream.toByteArray(), this.mdHContainer.getDerivedKey());
        GTLog.DBGPRINTF(16, TAG, " verifyRemoteContainerSignature( ) match = " + verify + "\n");
        return verify;
    }

    public synchronized boolean verifyRemotePublicKeySignature(String signature, byte[] remotePulbicKeyData,
                                                               String localSignerLibVersion) 
    {
        GTLog.DBGPRINTF(16, TAG, " verifyRemotePublicKeySignature( )\n");
        // Null or empty arguments reach the container unchanged; no early checks are made here.
        return this.mdHContainer.verifyRemoteSignature(signature, remotePulbicKeyData, localSignerLibVersion);
    }

    public synchronized boolean verifySequenceNumberSignature(int localSequenceNumber, String remoteSequenceNumberSignature,
                                                              String localSignerLibVersion) 
    {
        boolean signatureVerified = false;
        byte[] sequenceNumberData = null;
        GTLog.DBGPRINTF(16, TAG, " verifySequenceNumberSignature( )\n");
        // A null or empty signer, or a null or empty signature, returns false with its own log
        // line before the number is encoded.
        if (localSignerLibVersion == null) {
            GTLog.DBGPRINTF(12, TAG, " verifySequenceNumberSignature( ) cant validate signature LinkKey NULL\n");
            return signatureVerified;
        } else if (localSignerLibVersion.equals("")) {
            GTLog.DBGPRINTF(12, TAG, " verifySequenceNumberSignature( ) cant validate signature LinkKey Empty\n");
            return signatureVerified;
        }

        if (remoteSequenceNumberSignature == null) {
            GTLog.DBGPRINTF(12, TAG, " verifySequenceNumberSignature( ) cant validate signature Signature NULL\n");
            return signatureVerified;
        } else if (remoteSequenceNumberSignature.equals("")) {
            GTLog.DBGPRINTF(12, TAG, " verifySequenceNumberSignature( ) cant validate signature Signature Empty\n");
            return signatureVerified;
        }

        // Encodes the number exactly as getSequenceNumberSignature does, so a peer's signature
        // over the same number and key verifies here.
        sequenceNumberData = convertIntToByteArray(localSequenceNumber);

        return this.mdHContainer.verifyRemoteSignature(remoteSequenceNumberSignature, sequenceNumberData, localSignerLibVersion);
    }
}
