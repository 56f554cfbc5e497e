/*
 * Coordinates authenticated messaging between a container app on one device and a paired
 * sub-container on a second device over a wearable data layer. One shared instance is created and
 * then set up with an ICC manager and a side channel; callbacks that arrive before setup finishes
 * block in waitForInterDeviceManagerSetupComplete. Connection requests and responses run a
 * Diffie-Hellman exchange on InterDeviceConnection objects, kept in a map keyed by a node-specific
 * address. Link-key signatures on the sequence number, client library version and public key are
 * checked before an encrypted package carrying an auth key and policy is built or unpacked.
 * Control, policy and data traffic is queued as tasks on the service messenger, and whether the
 * instance acts as main container or sub container depends on which control listener was set.
 */
package com.solmetro.gt.interdevice_icc;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Base64;

import com.solmetro.gt.containercomms.invoke.SideChannelSignallingServiceImpl;
import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.icc.AppControl;
import com.solmetro.gt.icc.AuthDelegationClientEventsListener;
import com.solmetro.gt.icc.AuthDelegationServerEventsListener;
import com.solmetro.gt.icc.GTContainerInfo;
import com.solmetro.gt.icc.GTInteger;
import com.solmetro.gt.icc.GTServicesException;
import com.solmetro.gt.icc.ICCController;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.icc.IccVersion;
import com.solmetro.gt.icc.InterDeviceActivationControlListener;
import com.solmetro.gt.icc.InterDeviceConnectedListener;
import com.solmetro.gt.icc.InterDeviceContainerControlListener;
import com.solmetro.gt.icc.InterDeviceSubContainerControlListener;
import com.solmetro.gt.icc.ServiceClientListener;
import com.solmetro.gt.icc.ServiceListener;
import com.solmetro.gt.interdevice_icc.data.InterDeviceDataControl;
import com.solmetro.gt.interdevice_icc.data.InterDeviceDataMessage;
import com.solmetro.gt.ndkproxy.icc.ICCCoreProtocolHelpers;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.util.ByteArrayBuffer;
import com.solmetro.gt.utils.CONREQ_Parameters;
import com.solmetro.gt.utils.CONRESP_Parameters;
import com.solmetro.gt.utils.IccAppInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives node, data, policy and control callbacks through the two interfaces it implements and
 * drives outgoing traffic by queuing send tasks. Most role-dependent methods check
 * mContainerControlListener first and fall back to mSubContainerControlListener.
 */
public class InterDeviceManager implements InterDeviceMessageListener, InterDeviceControlCallbackInterface {
    private static final String TAG = "InterDeviceManager";

    /**
     * Holder returned by getGDAppInfo; as a non-static inner class each instance is tied to the
     * manager that created it.
     */
    public class GDAppInfo {
        public String mGDAppID = null;
        public String mGDAppVersion = null;
    }

    /**
     * Held only while mInterDeviceDataControl is null; setupInterDeviceManager hands it to the
     * data control once that exists.
     */
    private ServiceClientListener mServiceClientListener;
    private ServiceListener mServiceListener;
    /**
     * Created in setupInterDeviceManager only when the wearable framework is supported, so it
     * stays null otherwise; methods that call into it rely on setup having reached that point.
     */
    private InterDeviceDataControl mInterDeviceDataControl;
    /**
     * Set with mPendingActivationAppName when startSubContainerActivation runs before setup;
     * consumed and cleared at the end of setup.
     */
    private boolean mPendingActivation = false;
    private String mPendingActivationAppName = null;
    private Messenger mServiceMessenger;
    private SideChannelSignallingServiceImpl mSideChannel;
    /**
     * Created by processStartSubContainer as the initiating side (true) or by
     * processSubContainerActivation as the responding side (false), and released in
     * activationResult.
     */
    private InterDeviceActivationControl mActivationControl;
    private IccManager mIccManager;
    /**
     * Guarded by mSetupLock; set once at the end of a successful setup and never cleared.
     */
    private boolean mSetupComplete = false;
    private Object mSetupLock = new Object();
    /**
     * Once true, onContainerAuthorized does nothing; also set when the main container answers an
     * unknown 401 sender with a 403.
     */
    private boolean mContainerAuthorized = false;
    /**
     * Set when a received 401 forces a new connection request on the sub container; processConResp
     * clears it after a successful auth and replies with 402.
     */
    private boolean mRemoteDevicePendingDataMessage;

    /**
     * Single shared instance, assigned only by createInstance.
     */
    private static InterDeviceManager _instance = null;
    /**
     * Connections keyed by the address passed in, usually a node-specific one from
     * createSpecificNodeGDWearAddress; a later put for the same key replaces the earlier
     * connection.
     */
    private HashMap<String, InterDeviceConnection> mDeviceConnections = new HashMap<String, InterDeviceConnection>();

    private InterDeviceContainerControlListener mContainerControlListener;
    private InterDeviceSubContainerControlListener mSubContainerControlListener;
    private InterDeviceConnectedListener mDeviceConnectedListener;
    /**
     * Remembers the last connect or disconnect reported, so repeated node events of the same kind
     * reach the listener only once.
     */
    private DeviceConnectionState mDeviceConnectionState = new DeviceConnectionState();

    /**
     * Synchronized so concurrent first calls still create exactly one instance; later calls return
     * it unchanged.
     */
    public static synchronized InterDeviceManager createInstance() {
        //create once
        if (_instance == null) {
            _instance = new InterDeviceManager();
        }

        return _instance;
    }

    /**
     * Not synchronized and returns null until createInstance has run.
     */
    public static InterDeviceManager getInstance() {
        return _instance;
    }

    private InterDeviceManager() {

    }

    /**
     * Forwards the user's decision to the running activation control; mActivationControl must be
     * non-null, i.e. an activation is in progress.
     */
    public void userValidationCodeResponse(String validationCode, InterDeviceActivationControlInterface.ValidationCodeResponse response) {
        GTLog.DBGPRINTF(16, TAG, "userValidationCodeResponse() response =" + response + "\n");
        mActivationControl.userValidationCodeResponse(validationCode, response);
    }

    /**
     * Sends control type 400 (logged as CONTROL_MESSAGE_PROMPT_ACTIVATION_START) with the prompt
     * text in the bundle, queued for the given remote address.
     */
    public void sendPromptUserStartSubContainerActivationMessage(String aRemoteDeviceID, String aPromptString) {
        GTLog.DBGPRINTF(16, TAG, "sendPromptUserStartSubContainerActivationMessage\n");
        // ask the user if they wish to permit the container to start the secondary container
        Bundle _messageData = new Bundle();
        _messageData.putString("interd_Control_Message_PromptString", aPromptString);

        sendControlMessage(400, aRemoteDeviceID, _messageData);
    }

    /**
     * The container listener takes precedence; with neither listener set the code is not shown
     * anywhere.
     */
    public void promptUserToAcceptValidationCode(String aValidationCode){
        GTLog.DBGPRINTF(16, TAG, "promptUserToAcceptValidationCode\n");
        if (mContainerControlListener != null) {
            mContainerControlListener.displayAuthenticationUI(aValidationCode);
        } else if (mSubContainerControlListener != null) {
            mSubContainerControlListener.displayAuthenticationUI(aValidationCode);
        }

    }

    /**
     * Only acts while an activation control exists, so a repeat call after the control has been
     * released does nothing. On success the persisted sequence ID for the remote device is reset
     * to 0; the next authenticated CON_REQ then sends 0 + 1 = 1, which processConReq accepts
     * because 0 < 1.
     */
    public void activationResult(boolean aSuccess, String aReason, int aErrCode, GTContainerInfo aContainerInfo) {
        GTLog.DBGPRINTF(16, TAG, "activationResult\n");

        if (mActivationControl != null) {
            // activation has finished, so release the control
            mActivationControl.resetActivationControl();
            mActivationControl = null;

            if (mContainerControlListener != null) {
                mContainerControlListener.onActivationResult(aSuccess, aReason, aErrCode, aContainerInfo);

                if (aSuccess) {
                    // Restart the authorisation sequence for this device; see the worked example
                    // above.
                    mContainerControlListener.persistAuthorisationSequenceID(aContainerInfo.mDeviceID, 0);
                }
            } else {
                if (mSubContainerControlListener != null) {
                    mSubContainerControlListener.onActivationResult(aSuccess, aReason, aErrCode, aContainerInfo);

                    if (aSuccess) {
                        mSubContainerControlListener.persistAuthorisationSequenceID(aContainerInfo.mDeviceID, 0);
                    }
                }
            }
        }
    }

    /**
     * Must run before any callback can proceed, because those callbacks wait on mSetupLock. Order
     * matters: the data control is created first, then listeners and AppControl collected earlier
     * are passed to it, then a pending activation is started, and only then are waiters woken.
     */
    public void setupInterDeviceManager(IccManager aIccManager, SideChannelSignallingServiceImpl aSideChannel) {
        mIccManager = aIccManager;
        mSideChannel = aSideChannel;
        // This messenger carries every task queued by this class.
        mServiceMessenger = aIccManager.getServiceMessenger();

        //Inter Device Hardware interaction is handled in InterDeviceHardwareAdaptor
        boolean wearableSupported = InterDeviceHardwareAdaptor.createInstance().isWearableFrameworkSupported();

        // When the framework is missing the method returns before the data control exists and
        // before mSetupComplete is set.
        if (!wearableSupported) {
            GTLog.DBGPRINTF(14, TAG, "Wearable Framework not linked to app so can't use InterDevice comms \n");
            return;
        }

        // Registers this manager as the adaptor's callback target before the adaptor's own setup
        // runs.
        InterDeviceHardwareAdaptor.createInstance().registerCallbackInterface(this);
        InterDeviceHardwareAdaptor.createInstance().setup();

        mInterDeviceDataControl = InterDeviceDataControl.createInstance(mSideChannel);

        //if listener has been set before setup, set it now on instantiated data control instance
        if (mServiceListener != null) {
            mInterDeviceDataControl.setServiceListener(mServiceListener);
        }
        if (mServiceClientListener != null) {
            mInterDeviceDataControl.setServiceClientListener(mServiceClientListener);
        }
        AppControl control = mIccManager.getAppControl();

        if (control != null) {
            //also set the container AppControl on the InterDeviceDataControl class
            mInterDeviceDataControl.setAppControl(control);
        }

        //InterDevice Comms, start a pending sub container activation requested before setup
        if ((wearableSupported == true) && (mPendingActivation == true)) {
            mPendingActivation = false;
            processStartSubContainer(mPendingActivationAppName);
            mPendingActivationAppName = null;
        }

        //indicate setup is finished, notify any thread waiting for setup
        synchronized (mSetupLock) {
            GTLog.DBGPRINTF(16, TAG, "setupInterDeviceManager() - setup completed \n");
            mSetupComplete = true;
            mSetupLock.notify();
        }
    }

    /**
     * mIccManager is assigned at the start of setup, so a non-null value means setup has run;
     * otherwise the request is parked and started by setupInterDeviceManager.
     */
    public void startSubContainerActivation(String aSuggestedAppName) {
        if (mIccManager != null) {
            processStartSubContainer(aSuggestedAppName);
        } else {
            // setup hasn't been called yet
            // Wait for it to be called before we can perform linking
            mPendingActivation = true;
            mPendingActivationAppName = aSuggestedAppName;
        }
    }


    /**
     * Defers to the main container's listener; on a sub container, or before the listener is set,
     * the answer is always true.
     */
    public boolean isSubContainerAllowed() {
        if (mContainerControlListener != null) {
            return mContainerControlListener.isSubContainerAllowed();
        }

        return true; // no container listener, so no restriction applies
    }



    /**
     * Compares by int value, not by Integer identity, so two separately boxed 5s match; either
     * argument null gives false.
     */
    private boolean isEnterpriseMatch(Integer aEnterpriseUserNumber1, Integer aEnterpriseUserNumber2) {
        if (aEnterpriseUserNumber1 != null && aEnterpriseUserNumber2 != null) {
            if (aEnterpriseUserNumber1.intValue() == aEnterpriseUserNumber2.intValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Main-container handler for an incoming CON_REQ; it always returns true. Every rejection
     * replies to the remote through sendRemoteAuthErrorMessage and returns early, except a missing
     * client library version, which is reported only to the local listener. With authorize set but
     * no auth server listener, an empty response map is still sent.
     */
    public boolean processConReq(AuthDelegationServerEventsListener aAuthDelegationServerListener,
                                 String aRemoteAddress,String aUIMessage, String aDescription, Map<String, Object> aAnnotations) {
        // Starts as the raw address and is replaced by the node-specific address once the request
        // is known to be an authorize request.
        String _appKey = aRemoteAddress;

        GTLog.DBGPRINTF(16, TAG, "processConReq(" + aRemoteAddress + ") IN (((((((((((((((((((((\n");
        GTLog.DBGPRINTF(16, TAG, "processConReq() annotations.size()=" + aAnnotations.size() + "\n");
        GTLog.DBGPRINTF(16, TAG, "processConReq() annotations.toString()=" + aAnnotations.toString() + "\n");

        CONREQ_Parameters _params = CONREQ_Parameters.getInstance(aAnnotations);
        Map<String, Object> _response = new HashMap<String, Object>(4);

        GTLog.DBGPRINTF(16, TAG, "processConReq\n");

        // authorize is a Boolean, so it is null-checked before unboxing.
        if (_params.authorize != null && _params.authorize == true) {
            if (_params.serverPublic == null) {
                // missing parameters send error reply
                ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(mSideChannel, aRemoteAddress, aUIMessage, aDescription, 400, "missing parameters", false);
                return true;
            }

            // node ID included to differentiate when container connected to more than one node.
            _appKey = InterDeviceUtils.createSpecificNodeGDWearAddress(aRemoteAddress, _params.gdwear_nodeID );

            if (!isSubContainerAllowed()) {
                ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(mSideChannel, _appKey, aUIMessage, aDescription, 507, "IT Admin not allowed Sub Containers", false);
                return true;
            }

            if (aAuthDelegationServerListener != null) {
                // create a DH container connection in preparation for generating remote public key.
                InterDeviceConnection _connection = new InterDeviceConnection(aRemoteAddress, false);
                _connection.setRemoteDeviceID(_params.gdwear_nodeID);
                _connection.createDHContainer();
                // Public key is taken right after the DH container is created and later returned
                // to the requester as clientPublic.
                byte[] _localPublic = _connection.getDHLocalPublicKey();

                // Stored before the checks below, so a request rejected later still replaces
                // whatever connection was held under this key.
                addInterDeviceConnection( _appKey, _connection );

                // Verifies the sequence number's signature with the link key for the node ID set
                // above.
                if (!_connection.verifySequenceNumberSignature(_params.sequenceNumber, _params.sequenceNumberHash, retrieveLinkKey(_connection))) {
                    GTLog.DBGPRINTF(12, TAG, "processConReq(): " + "Error SequenceNumber sequence not authentic\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(mSideChannel, _appKey, aUIMessage, aDescription, 403, "None Authentic Sequence Number", false);
                    return true;
                }

                // a sequence number the same as or lower than the persisted one is out of sequence and rejected,
                // only a higher one is accepted.
                int _persistedSequenceNumberId = mContainerControlListener.retrieveAuthorisationSequenceID(_params.gdwear_nodeID);

                if (_persistedSequenceNumberId >= _params.sequenceNumber) {
                    GTLog.DBGPRINTF(12, TAG, "processConReq(): " + "Error SequenceNumber signature not valid, out of sequence\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(mSideChannel, _appKey, aUIMessage, aDescription, 403, "None Authentic Sequence Number", false);
                    return true;
                } else {
                    // persist the accepted sequence number
                    mContainerControlListener.persistAuthorisationSequenceID(_params.gdwear_nodeID, _params.sequenceNumber);
                }

                // This path replies nothing to the remote; it only reports error 114 to the
                // container listener.
                if (_params.gdClientVersion == null || _params.gdClientVersionHash == null) {
                    GTLog.DBGPRINTF(12, TAG, "processConReq(): " + "Error GDClientLibraryVersion missing from request, not compatible GD SDK version\n");

                    if (mContainerControlListener != null) {
                        mContainerControlListener.onInterDeviceError(114);
                    }

                    return true;
                }

                // The remote version string is first authenticated with the link key, then
                // compared for exact string equality with the local version.
                if (!_connection.verifyGDClientLibraryVersion(_params.gdClientVersion, _params.gdClientVersionHash, retrieveLinkKey(_connection))) {
                    GTLog.DBGPRINTF(12, TAG, "processConReq(): " + "Error GDClientLibraryVersion not authentic\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(mSideChannel, _appKey, aUIMessage, aDescription, 114, "None Authentic Client Library Version", false);
                    return true;
                }

                // store the local client library version on the connection
                _connection.setGDClientVersion(retrieveGDClientLibraryVersion());

                // check matching versions
                if (!_connection.getGDClientVersion().equals(_params.gdClientVersion)) {
                    GTLog.DBGPRINTF(12, TAG, "processConReq(): " + "Error received GDClientLibraryVersion does not match local GDLibraryVersion\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(mSideChannel, _appKey, aUIMessage, aDescription, 114, "None Compatible Client Library Version", false);
                    return true;
                }

                // The auth server listener fills the auth key bytes and a user number into these
                // holders; 1024 is only the starting capacity.
                ByteArrayBuffer _byteAuthKeyBuffer = new ByteArrayBuffer(1024);
                GTInteger _remoteUserNumber = new GTInteger(0);

                // A false return rejects the requester with a forbidden reply and adds nothing to
                // the response.
                if (!aAuthDelegationServerListener.onReceiveAuthRequest(aUIMessage, _byteAuthKeyBuffer, _remoteUserNumber, null, null)) {
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(mSideChannel, _appKey, aUIMessage, aDescription, 403, "forbidden", false);

                    GTLog.DBGPRINTF(12, TAG, "processConReq: " + _appKey + " is forbidden.\n");
                    return true;
                }

                // if we have both sets of enterprise details then check they match
                boolean _enterpriseMatched = false;
                if (_params.enterpriseUserNumber != null) {
                    int _localUserNumber = _remoteUserNumber.getValue();
                    _enterpriseMatched = isEnterpriseMatch(_localUserNumber, _params.enterpriseUserNumber);
                }

                byte[] _byteAuthKey = _byteAuthKeyBuffer.toByteArray();

                // derive shared secret for validation and encryption
                if (!_connection.setDHRemotePublicKey(_params.serverPublic)) {
                    GTLog.DBGPRINTF(12, TAG, "processConReq(): " + "Failure to set RemotePublicKey\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(mSideChannel, _appKey, aUIMessage, aDescription, 500, "Failed to set remotePublicKey", false);
                    return true;
                }

                if (!_connection.verifyRemotePublicKeySignature(_params.serverPublicHash, _params.serverPublic, retrieveLinkKey(_connection))) {
                    GTLog.DBGPRINTF(12, TAG, "processConReq(): " + "Remote PublicKey verification failed\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(mSideChannel, _appKey, aUIMessage, aDescription, 500, "remote public key verification failed", false);
                    return true;
                }

                // Base64 DEFAULT inserts line breaks; the encoded text is what the JSON package
                // carries as authKey.
                byte[] _byteAuthKeyEncoded = Base64.encode(_byteAuthKey, Base64.DEFAULT);
                String _strAuthKey = new String(_byteAuthKeyEncoded);

                byte[] _byteTempEncryptedAuthKeyVal = null;

                try {
                    // The package holds authKey, interd_subcontainer_policy, clientLibraryKey and
                    // clientLibraryHashKey; processConResp on the other side reads
                    // clientLibraryKey and the policy with extractFromSecurePackage and the auth
                    // key with extractAuthKey.
                    JSONObject _jsonStorage = new JSONObject();

                    _jsonStorage.put("authKey", _strAuthKey);

                    // also send container-wide policy settings to the sub-container
                    _jsonStorage.put("interd_subcontainer_policy", retrieveSubContainerPolicy(_connection.getRemoteDeviceID()));

                    // record the GD Client Library version
                    String _gdClientVersion = _connection.getGDClientVersion();
                    _jsonStorage.put("clientLibraryKey", _gdClientVersion);

                    _jsonStorage.put("clientLibraryHashKey", _connection.getGDClientLibraryVersionSignature( retrieveLinkKey(_connection), _gdClientVersion));

                    String temp = _jsonStorage.toString();

                    // The JSON text is encrypted with the shared secret derived above, using the
                    // platform default charset for the bytes.
                    _byteTempEncryptedAuthKeyVal = _connection.encryptDataToSend(temp.getBytes());
                }
                catch (JSONException jsonE) {
                    GTLog.DBGPRINTF(12, TAG, "processConReq(): JSON exception: " + jsonE.getMessage() + "\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(mSideChannel, _appKey, aUIMessage, aDescription, 500, "failed to create package", false);
                    return true;
                }

                // The response returns the local public key with its link-key signature, the
                // encrypted package, the enterprise match flag, and the received sequence number
                // with a fresh signature, which the requester compares to the ID it stored.
                _response.put("clientPublic", (Object) _localPublic);
                _response.put("clientPublicHash", _connection.getDHLocalPublicKeySignature( retrieveLinkKey(_connection) ));

                _response.put("securePackage", (Object) _byteTempEncryptedAuthKeyVal);
                _response.put("enterpriseUserMatch", _enterpriseMatched);
                _response.put("sequenceNumberKey", _params.sequenceNumber);
                _response.put("sequenceNumberHashKey", _connection.getSequenceNumberSignature(retrieveLinkKey(_connection), _params.sequenceNumber));
            }
        } else {
            // if we do not support authorize then send error back.
            ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(mSideChannel, aRemoteAddress, aUIMessage, aDescription, 503, "Auth delegation currently unavailable", false);
            return true;
        }

        // send the response
        IccAppInfo _appInfo = new IccAppInfo(true, aUIMessage, aDescription, null, null, _appKey);
        mSideChannel.sendSideChannelData(_appKey, _appInfo, "sc2", IccVersion.V2, IccCommand.INTER_DEVICE_CON_RESP, _response);

        GTLog.DBGPRINTF(16, TAG, "processConReq() OUT )))))))))))))))))))))))))))))\n");
        return true;
    }

    // this is called when the client receives a response to a subcontainer activation / authentication request
    public void processConResp(AuthDelegationClientEventsListener aAuthDelegationClientListener, String aRemoteAddres, String aUIMessage, String aDescription, Map<String, Object> aAnnotations) {
        String _appKey = aRemoteAddres;

        GTLog.DBGPRINTF(16, TAG, "processConResp(" + aRemoteAddres + ") IN\n");

        CONRESP_Parameters _params = CONRESP_Parameters.getInstance(aAnnotations);

        // check for undefined / error
        if (_params.code != null) {
            // an error code was received, log it
            GTLog.DBGPRINTF(12, TAG, "processConResp(): error received:" + _params.code + " : " + _params.message + " authError = " + _params.authError + "\n");

            // if its an auth error tell client that auth delegation is not supported.
            if (_params.authError && aAuthDelegationClientListener != null) {
                aAuthDelegationClientListener.onAuthDelegationResponse(null, aRemoteAddres, false, _params.code, _params.message);
            }

            return;
        }

        // detect response type. clientPublic and securePackage mark an 'auth' response,
        // serverCert and port mark a 'connection' response
        if (_params.clientPublic != null && _params.securePackage != null) {
            // this is an auth request
            GTLog.DBGPRINTF(16, TAG, "processConResp(" + aRemoteAddres + ") auth request\n");
            _params.isAuth = true;
        }

        if (_params.serverCert != null && _params.port != null) {
            // this is a connection request
            GTLog.DBGPRINTF(16, TAG, "processConResp(" + aRemoteAddres + ") connection request\n");
            _params.isConnect = true;
        }

        if (_params.isAuth == false && _params.isConnect == false) {
            GTLog.DBGPRINTF(12, TAG, "processConResp(" + aRemoteAddres + ") ERROR: neither auth or connection!\n");
            return;
        }

        if (_params.isAuth) {
            // auth response so include node ID to differentiate which device to send data to
            _appKey = InterDeviceUtils.createSpecificNodeGDWearAddress(aRemoteAddres, _params.gdwear_nodeID);
            if ((_params.clientPublic == null) || (_params.securePackage == null)) {
                // auth failure response sent.
                if (aAuthDelegationClientListener != null) {
                    GTLog.DBGPRINTF(12, TAG, "processConResp() - " + _appKey + " failed with code:" + _params.code);
                    aAuthDelegationClientListener.onAuthDelegationResponse(null, _appKey, false, _params.code, null);
                }
                return;
            }

            GTLog.DBGPRINTF(14, TAG, "processConResp() - authDelegationClientListener =" + aAuthDelegationClientListener + "\n");

            // retrieve DH container as that's what we need to decrypt auth key
            InterDeviceConnection _connection = getInterDeviceConnection(_appKey);

            // retrieve the auth key if its been successfully retrieved
            if ((aAuthDelegationClientListener != null) && (_params.securePackage != null) && (_params.clientPublic != null)) {
                GTLog.DBGPRINTF(14, TAG, "processConResp() - application key =" + _appKey + "\n");

                if (_connection == null) {
                    GTLog.DBGPRINTF(14, TAG, "processConResp() - no DH container\n");
                    return;
                }

                // The public key signature is checked with the link key of the stored connection's
                // remote device.
                if (!_connection.verifyRemotePublicKeySignature(_params.clientPublicHash, _params.clientPublic, retrieveLinkKey(_connection))) {
                    GTLog.DBGPRINTF(12, TAG, "processConResp(): " + "Remote PublicKey verification failed\n");
                    aAuthDelegationClientListener.onAuthDelegationResponse(null, _appKey, false, -1, "Remote PublicKey verification failed");
                    return;
                }

                // The responding node must be the node the request was addressed to, as recorded
                // on the connection in processSendRequest.
                if ( !_connection.getRemoteDeviceID().equals(_params.gdwear_nodeID)) {
                    GTLog.DBGPRINTF(12, TAG, "processConResp(): Error Received Message from a different device than one which was sent\n");
                    aAuthDelegationClientListener.onAuthDelegationResponse(null, _appKey, false, -1, "Remote Message Received from Wrong device");
                    return;
                }

                // Signature first, then equality with the ID stored at request time: a request
                // sent with 5 needs a response carrying 5.
                if (!_connection.verifySequenceNumberSignature(_params.sequenceNumber, _params.sequenceNumberHash, retrieveLinkKey(_connection))) {
                    GTLog.DBGPRINTF(12, TAG, "processConResp(): " + "Error SequenceNumber sequence not authentic\n");
                    aAuthDelegationClientListener.onAuthDelegationResponse(null, _appKey, false, -1, "Remote Auth SequenceID not authentic");
                    return;
                }

                if (_params.sequenceNumber != _connection.getAuthSequenceID()) {
                    GTLog.DBGPRINTF(12, TAG, "processConResp(): " + "Error SequenceNumber doesn't match original sequence number\n");
                    aAuthDelegationClientListener.onAuthDelegationResponse(null, _appKey, false, -1, "SequenceNumber doesn't match original sequence number");
                    return;
                }

                // The shared secret is derived only after all checks above have passed.
                if (!_connection.setDHRemotePublicKey(_params.clientPublic)) {
                    GTLog.DBGPRINTF(12, TAG, "processConResp(): " + "Failed to set remote public key\n");
                    aAuthDelegationClientListener.onAuthDelegationResponse(null, _appKey, false, -1, "failed to set remote public key");
                    return;
                }

                // decrypt package to retrieve authkey
                byte[] _byteDecryptedAuthKey = _connection.decryptReceivedData(_params.securePackage);

                // Null, from a missing key or unparsable JSON, counts as a mismatch; the expected
                // version was stored on the connection in processSendRequest.
                String _remoteGDLibVersion = extractFromSecurePackage(_byteDecryptedAuthKey, "clientLibraryKey");

                if (_remoteGDLibVersion == null || !_remoteGDLibVersion.equals(_connection.getGDClientVersion())) {
                    GTLog.DBGPRINTF(12, TAG, "GDClientLibraryVersion does not match\n");
                    aAuthDelegationClientListener.onAuthDelegationResponse(null, _appKey, false, 114, "version of GD Client Library does not match");
                    return;
                }

                byte[] _byteAuthKey = ICCCoreProtocolHelpers.extractAuthKey(_byteDecryptedAuthKey);

                if (_byteAuthKey == null) {
                    GTLog.DBGPRINTF(12, TAG, "processConResp(): " + "Failed to extract auth key\n");
                    aAuthDelegationClientListener.onAuthDelegationResponse(null, _appKey, false, -1, "Failed to extract Auth Key");
                } else {
                    GTLog.DBGPRINTF(16, TAG, "processConResp(): " + "Extracted auth key successfully\n");
                    // Success is reported to the listener before the policy is applied and before
                    // any held data exchange restarts.
                    aAuthDelegationClientListener.onAuthDelegationResponse(_byteAuthKey, _appKey, true, 0, null);

                    // also retrieve SubContainer Policy, if we have one
                    String _subContainerPolicy = extractFromSecurePackage(_byteDecryptedAuthKey, "interd_subcontainer_policy");
                    processSubContainerPolicy(_subContainerPolicy, _appKey);

                    // process any pending messages, at this point we are authorised.
                    if (mRemoteDevicePendingDataMessage == true) {
                        GTLog.DBGPRINTF(16, TAG, "processConResp(): " + "Authorised. Remote Device has data for us.\n");
                        mRemoteDevicePendingDataMessage = false;
                        sendControlMessage(402, InterDeviceUtils.createSpecificNodeGDWearAddress(_connection.getPackageName(), _connection.getRemoteDeviceID()));
                    }

                    // Our own held data message is restarted by sending 401; the remote's 402
                    // reply leads to processPendingDataMessage.
                    if (mInterDeviceDataControl.isPendingDataMessage()) {
                        GTLog.DBGPRINTF(16, TAG, "processConResp(): " + "Authorised. We have data to send.\n");
                        sendControlMessage(401, InterDeviceUtils.createSpecificNodeGDWearAddress(_connection.getPackageName(), _connection.getRemoteDeviceID()));
                    }
                }
            }
        } else {
            // connection responses are not handled here
            GTLog.DBGPRINTF(16, TAG, "processConResp(): No auth delegate registered.\n");
        }

        GTLog.DBGPRINTF(16, TAG, "processConResp(" + _appKey + ") OUT\n");
    }

    /**
     * Queues an outgoing request. Only an authenticated CON_REQ creates a new connection with a
     * fresh sequence number and library version; any other request reuses the connection stored
     * under aAppName. Both paths send INTER_DEVICE_CON_REQ whatever aIccCommand is.
     */
    public void processSendRequest(String aAppName, IccCommand aIccCommand, boolean aEncrypted, boolean aAuthenticate, Map<String, Object> aRawData, AuthDelegationClientEventsListener aAuthDelegationClientListener) {
        GTLog.DBGPRINTF(16, TAG, "processSendRequest(" + aAppName + ")\n");

        InterDeviceSendTask _sendTask;

        // an authenticated connection request creates a new connection and delegates the CONREQ
        // message, otherwise the existing connection is used.
        if (aIccCommand == IccCommand.CON_REQ && aAuthenticate == true) {
            // we need to set the node ID in the request
            String _remoteDeviceID = getRemoteDeviceID();

            if (_remoteDeviceID == null) {
                GTLog.DBGPRINTF(16, TAG, "processSendRequest ERROR no RemoteDeviceID\n");
                return;
            }

            InterDeviceConnection _connection = new InterDeviceConnection(aAppName, true);

            _connection.setRemoteDeviceID(_remoteDeviceID);

            // store under the node specific address, as the response arrives with that address
            String _conResAppKey = InterDeviceUtils.createSpecificNodeGDWearAddress(aAppName, _remoteDeviceID);
            addInterDeviceConnection(_conResAppKey, _connection);

            // use the container or sub container listener for the sequenceID
            InterDeviceActivationControlListener _activationListener = null;

            if (mContainerControlListener != null) {
                _activationListener = (InterDeviceActivationControlListener) mContainerControlListener;
            } else if (mSubContainerControlListener != null) {
                _activationListener = (InterDeviceActivationControlListener) mSubContainerControlListener;
            }

            // Example: persisted 4 gives 5, which is persisted, kept on the connection and sent;
            // processConResp later requires 5 back. The value is persisted before sending, so a
            // failed send still advances it.
            int _persistedSequenceNumberId = _activationListener.retrieveAuthorisationSequenceID(_connection.getRemoteDeviceID());

            int _newSequenceNumberId = _persistedSequenceNumberId + 1;
            _activationListener.persistAuthorisationSequenceID(_connection.getRemoteDeviceID(), _newSequenceNumberId);
            _connection.setAuthSequenceID(_newSequenceNumberId);

            // Expected remote version for the check in processConResp.
            _connection.setGDClientVersion(_activationListener.retrieveGDClientLibraryVersion());

            // before creating the task we need to set the sequence number
            aRawData.put("sequenceNumberKey", _newSequenceNumberId );

            _sendTask = new InterDeviceSendTask(aAppName, IccCommand.INTER_DEVICE_CON_REQ, aEncrypted, aAuthenticate, aRawData, mSideChannel, aAuthDelegationClientListener, null, null,
                    _connection);
        } else {
            // there is an auth connection so carry on with it
            InterDeviceConnection _connection = getInterDeviceConnection(aAppName);

            if (_connection == null) {
                GTLog.DBGPRINTF(12, TAG, "processSendRequest() - No connection\n");
                return;
            }

            _sendTask = new InterDeviceSendTask(aAppName, IccCommand.INTER_DEVICE_CON_REQ, aEncrypted, aAuthenticate, aRawData, mSideChannel, aAuthDelegationClientListener, null, null, _connection);
        }

        // Runs later on the service messenger's thread, not in this call.
        InterDeviceHelpers.queueTaskForExecution(mServiceMessenger, _sendTask);
    }

    /**
     * Responding side: creates a non-initiating activation control if none is running, otherwise
     * reuses the current one.
     */
    public boolean processSubContainerActivation(String aAppName, String aUIMessageName, String aDescription, Map<String, Object> aAnnotations) {
        if (mActivationControl == null) {
            GTLog.DBGPRINTF(16, TAG, "processSubContainerActivation() - Non initiating Device, Activation message received start GDWearActivationControl\n");
            mActivationControl = new InterDeviceActivationControl(mServiceMessenger, mSideChannel, this, false);
        }

        return mActivationControl.processSubContainerActivation(aAppName, aUIMessageName, aDescription, aAnnotations);
    }

    // convenience method to retrieve remote address, it is usually used from sub container to send messages
    // back to main container.
    private String getRemoteDeviceID() {
        String _remoteDeviceID = null;
        InterDeviceSubContainerControlListener _listener = mSubContainerControlListener;

        if (_listener != null) {
            _remoteDeviceID = _listener.retrieveMainContainerDeviceID();
        } else {
            GTLog.DBGPRINTF(12, TAG, "getRemoteDeviceID ERROR called on main container\n");
            return null;
        }

        if (_remoteDeviceID != null) {
            return _remoteDeviceID;
        }

        GTLog.DBGPRINTF(12, TAG, "getRemoteDeviceID ERROR remote deviceID not found\n");
        return null; // error return null
    }

    /**
     * Container listener first, then sub-container listener, null when neither is set.
     */
    private String retrieveGDClientLibraryVersion() {
        if( mContainerControlListener != null ) {
            GTLog.DBGPRINTF(16, TAG, "retrieveGDClientLibraryVersion MainContainer()\n");
            return mContainerControlListener.retrieveGDClientLibraryVersion();
        }
        else if( mSubContainerControlListener != null ) {
            GTLog.DBGPRINTF(16, TAG, "retrieveGDClientLibraryVersion SubContainer()\n");
            return mSubContainerControlListener.retrieveGDClientLibraryVersion();
        }

        return null;
    }

    /**
     * Package-private so connection checks here can fetch the link key; the key is looked up by
     * the connection's remote device ID, and null results when that ID is unset or no listener is
     * registered.
     */
    String retrieveLinkKey(InterDeviceConnection aConnection) {
        GTLog.DBGPRINTF(16, TAG, "retrieveLinkKey()\n");

        String _slaveDeviceID = aConnection.getRemoteDeviceID();

        if (_slaveDeviceID == null) {
            return null;
        }

        if( mContainerControlListener != null ) {
            GTLog.DBGPRINTF(16, TAG, "retrieveLinkKey MainContainer()\n");
            return mContainerControlListener.retrieveActivationLinkKey(_slaveDeviceID);
        }
        else if( mSubContainerControlListener != null ) {
            GTLog.DBGPRINTF(16, TAG, "retrieveLinkKey SubContainer()\n");
            return mSubContainerControlListener.retrieveActivationLinkKey(_slaveDeviceID);
        }

        return null;
    }

    /**
     * On the sub container the policy is sent back to aReasonSource as a targeted update and then
     * stored; on the main container it is only acknowledged to the container listener.
     */
    private void processSubContainerPolicy(String aSubContainerPolicy, String aReasonSource) {
        if (mSubContainerControlListener != null) {
            sendUpdatePolicy(aSubContainerPolicy, aReasonSource);
            mSubContainerControlListener.storeSubContainerPolicy(aSubContainerPolicy);
        } else {
            // On Container send notification to approved apps.
            mContainerControlListener.onSubContainerPolicyAcknowledgement(aSubContainerPolicy, aReasonSource);
        }
    }

    /**
     * Empty string when no container listener exists, so a sub container sending this package
     * would include an empty policy.
     */
    private String retrieveSubContainerPolicy(String aRemoteDeviceID) {
        if (mContainerControlListener != null) {
            return mContainerControlListener.getSubContainerPolicy(aRemoteDeviceID);
        }

        return "";
    }

    /**
     * Always creates a new initiating control, replacing any activation already in progress.
     */
    private void processStartSubContainer(String aSuggestedAppName) {
        GTLog.DBGPRINTF(16, TAG, "processStartSubContainerActivation()\n");
        mActivationControl = new InterDeviceActivationControl(mServiceMessenger, mSideChannel, this, true);
        mActivationControl.startSubContainerActivation(aSuggestedAppName);
    }

    /**
     * A reply needs a connection stored under the exact reply address; without one the request is
     * logged and dropped.
     */
    public synchronized void replyTo_interDevice(String aReplyToEntity, Bundle paramsRaw,
                                 ICCController.ForegroundOption foreground, String[] attachments,
                                 String aApplicationID) throws GTServicesException {
        InterDeviceConnection _connection = getInterDeviceConnection(aReplyToEntity);

        if (_connection != null) {
            mInterDeviceDataControl.replyTo(_connection, aReplyToEntity, paramsRaw, foreground, attachments, aApplicationID );
        } else {
            // if no connection then this is a bad request as we have no response action.
            GTLog.DBGPRINTF(12, TAG, "replyTo_interDevice() - No connection\n");
        }
    }

    // sends a data message to the remote device, returns the request ID.
    public synchronized String sendTo_interDevice( String aDestination, String aServiceID, String aVersion, String aMethod,
                                                   Bundle paramsRaw, String[] attachments,
                                                   ICCController.ForegroundOption foreground ) {
        // Data is not sent here: the message is stored as pending and a 401 asks the remote to
        // prove it is unlocked; the 402 answer triggers processPendingDataMessage. The request ID
        // is returned before delivery.
        InterDeviceDataMessage.MessageParameters _params = new InterDeviceDataMessage.MessageParameters();
        _params.mServiceID.setValue(aServiceID);
        _params.mVersion.setValue(aVersion);
        _params.mMethod.setValue(aMethod);
        _params.mApplication = aDestination;
        _params.mAttachments = attachments;
        _params.mParamsRaw = paramsRaw;
        _params.mFront = foreground;

        String _requestID = mInterDeviceDataControl.generateRequestID(aDestination, aServiceID);
        _params.mRequestID.setValue(_requestID);

        // store the message as pending until the remote container is unlocked
        mInterDeviceDataControl.setPendingDataMessage(_params);
        // 401 carries interd_ensure_received, added in sendControlMessage.
        sendControlMessage(401,aDestination);

        return _params.mRequestID.getValue();
    }

    /**
     * Intent-delivered path: the map must hold the type, payload and sending node; aFromIntent is
     * true, which changes how a 401 with a bad signature is handled on the sub container.
     */
    public void intentControlMessageReceived(Map<String, Object> aControlMessage) {
        waitForInterDeviceManagerSetupComplete();
        int _controlMessageType = (Integer) aControlMessage.get("interd_Control_Message_Type");
        String _controlMessagePayload = (String) aControlMessage.get("interd_Control_Message_Payload");
        String _senderNodeID = (String) aControlMessage.get("interd_sending_node");

        GTLog.DBGPRINTF(16, TAG, "intentControlMessageReceived, messageType = " + _controlMessageType + "\n");

        onControlMessageReceived(_controlMessageType, _controlMessagePayload, _senderNodeID, true);
    }

    /**
     * Only failures on the control connection are passed on to the data control.
     */
    @Override
    public void onMessageAcknowledgementError(String aConnectionID) {
        if( aConnectionID.equals(IccCommand.INTER_DEVICE_CONTROL.toStr()) ) {
            onControlMessageError();
        }
    }

    private void onControlMessageError() {
        GTLog.DBGPRINTF(16, TAG, "onControlMessageError()\n");
        mInterDeviceDataControl.onControlMessageError();
    }

    /**
     * Blocks the calling thread until setup completes. The flag is rechecked after every wake,
     * whether from notify, the 3000 ms timeout or an interrupt, which is ignored.
     */
    private void waitForInterDeviceManagerSetupComplete() {
        synchronized (mSetupLock) {
            // wait until setup is complete, checking every 3 seconds
            while (mSetupComplete == false) {
                try {
                    mSetupLock.wait(3000);
                } catch (InterruptedException _e) {

                }
            }
        }
    }

    // convenience function sends message with no parameters.
    private void sendControlMessage(int aControlMessage, String aDestination) {
        Bundle _params = new Bundle();
        sendControlMessage(aControlMessage, aDestination, _params);
    }

    /**
     * Used only to name the type in the debug log.
     */
    private String printControlMessage(int aControlMessage) {
        String _message = "Unknown Control Message";

        switch (aControlMessage) {
            case 400:
                _message = "CONTROL_MESSAGE_PROMPT_ACTIVATION_START";
                break;

            case 401:
                _message = "CONTROL_MESSAGE_ENSURE_CONTAINER_UNLOCKED";
                break;

            case 402:
                _message = "CONTROL_MESSAGE_REMOTE_CONTAINER_UNLOCKED";
                break;

            case 403:
                _message = "CONTROL_MESSAGE_REAUTHORIZATION_REQUIRED";
                break;

            default:
                break;
        }

        return _message;
    }

    /**
     * Every control bundle gets its type, and 401 also gets interd_ensure_received. The connection
     * lookup can return null, for example for an address no connection was stored under, and is
     * passed to the task as is. Send outcomes come back through onMessageSentResult and
     * onMessageAcknowledgementError.
     */
    private void sendControlMessage(int aControlMessage, String aDestination, Bundle aParams) {
        GTLog.DBGPRINTF(16, TAG, "sendControlMessage aControlMessage = " + printControlMessage(aControlMessage) + "\n");

        // control bundle for interdevice communications has required parameters, fill it out here
        aParams.putInt("interd_Control_Message_Type", aControlMessage);

        if (aControlMessage == 401) {
            aParams.putBoolean("interd_ensure_received", true);
        }

        InterDeviceConnection _connection = getInterDeviceConnection(aDestination);
        InterDeviceSendControlTask _controlTask = new InterDeviceSendControlTask(aDestination, IccCommand.INTER_DEVICE_CONTROL, aParams, mSideChannel, _connection, this);
        InterDeviceHelpers.queueTaskForExecution(mServiceMessenger, _controlTask);
    }

    /**
     * Sends the policy to every connection that reports ready, each addressed with this app's
     * package name and the connection's remote device ID; connections not ready are skipped.
     */
    public void sendUpdatePolicy(String aBody) {
        GTLog.DBGPRINTF(16, TAG, "sendUpdatePolicy() \n");

        Iterator _entries = mDeviceConnections.entrySet().iterator() ;
        while ( _entries.hasNext() == true ) {
            Map.Entry _entry = (Map.Entry) _entries.next();
            InterDeviceConnection _connection = (InterDeviceConnection) _entry.getValue();

            if( _connection != null && _connection.isConnectionReady() == true ) {
                Bundle _params = new Bundle();
                _params.putString("interd_policy_body", aBody);

                String _appKey = InterDeviceUtils.createSpecificNodeGDWearAddress(GTBaseContext.getInstance().getApplicationContext().getPackageName(), _connection.getRemoteDeviceID());

                InterDeviceSendControlTask _controlTask = new InterDeviceSendControlTask(_appKey, IccCommand.INTER_DEVICE_POLICY, _params, mSideChannel, _connection, this);
                InterDeviceHelpers.queueTaskForExecution(mServiceMessenger, _controlTask);
            }
        }
    }

    /**
     * Targeted update to one stored connection; without a connection under aAppKey it is only
     * logged.
     */
    public void sendUpdatePolicy(String aBody, String aAppKey) {
        GTLog.DBGPRINTF(16, TAG, "sendUpdatePolicy() specific address \n");

        InterDeviceConnection _connection = getInterDeviceConnection(aAppKey);

        if( _connection == null ) {
            GTLog.DBGPRINTF(16, TAG, "sendUpdatePolicy ( ) no remote device connection for specific message\n");
        }
        else {
            Bundle _params = new Bundle();
            _params.putString("interd_policy_body", aBody);

            InterDeviceSendControlTask _controlTask = new InterDeviceSendControlTask(aAppKey, IccCommand.INTER_DEVICE_POLICY, _params, mSideChannel, _connection, this);
            InterDeviceHelpers.queueTaskForExecution(mServiceMessenger, _controlTask);
        }
    }

    /**
     * Reports a connect only when the last reported event was not a connect. Example: connect,
     * connect, disconnect, connect calls the listener on the first, third and fourth events.
     */
    @Override
    public void onNodeConnected(String aNodeID) {
        waitForInterDeviceManagerSetupComplete();

        GTLog.DBGPRINTF(16, TAG, "onNodeConnected\n");

        if (!mDeviceConnectionState.isConnected()) {
            mDeviceConnectionState.setConnected();

            if (mDeviceConnectedListener != null) {
                mDeviceConnectedListener.containerCameIntoRange(aNodeID);
            }
        }
        else {
            GTLog.DBGPRINTF(16, TAG, "GTWear onNodeConnected duplicate connect, not calling listener\n");
        }
    }

    /**
     * The initial state is neither connected nor disconnected, so a first disconnect is reported
     * too.
     */
    @Override
    public void onNodeDisconnected(String aNodeID) {
        waitForInterDeviceManagerSetupComplete();
        GTLog.DBGPRINTF(16, TAG, "onNodeDisconnected\n");

        if (!mDeviceConnectionState.isDisconnected()) {
            mDeviceConnectionState.setDisconnected();

            if (mDeviceConnectedListener != null) {
                GTLog.DBGPRINTF(16, TAG, "GTWear onNodeDisconnected calling listener\n");
                mDeviceConnectedListener.containerOutOfRange(aNodeID);
            }
        }
        else {
            GTLog.DBGPRINTF(16, TAG, "GTWear onNodeDisconnected duplicate disconnect, not calling listener\n");
        }
    }

    /**
     * Returns false and drops the message when the local container or sub container is locked,
     * otherwise true. The connection is looked up with this app's package name and the sender node
     * ID.
     */
    @Override
    public boolean onControlMessageReceived( int aControlMessageType, String aControlMessagePayload, String aSenderNodeID, boolean aFromIntent ) {
        waitForInterDeviceManagerSetupComplete();
        int _controlMessageType = aControlMessageType;

        GTLog.DBGPRINTF(16, TAG, "onControlMessageReceived, messageType = " + _controlMessageType + "\n");

        // we need to ignore reception of any control message if the container is locked
        if (mContainerControlListener != null) {
            boolean _isLocked = mContainerControlListener.isContainerLocked();

            if (_isLocked == true) {
                GTLog.DBGPRINTF(16, TAG, "onControlMessageReceived, Container locked cannot process \n");
                return false;
            }
        } else if (mSubContainerControlListener != null) {
            boolean _isLocked = mSubContainerControlListener.isContainerLocked();

            GTLog.DBGPRINTF(16, TAG, "onControlMessageReceived, SubContainer lock state = " + _isLocked);

            if (_isLocked == true) {
                GTLog.DBGPRINTF(16, TAG, "onControlMessageReceived, Container locked cannot process \n");
                return false;
            }
        }

        String _appKey = InterDeviceUtils.createSpecificNodeGDWearAddress(GTBaseContext.getInstance().getApplicationContext().getPackageName(), aSenderNodeID);
        InterDeviceConnection _connection = getInterDeviceConnection(_appKey);

        switch (_controlMessageType) {
            // 401 asks this side to confirm it holds a valid connection to the sender, and three
            // outcomes follow. With no connection or a different node, the main container marks
            // itself authorised and answers 403, while the sub container requests a new
            // connection. A matching, validly signed connection gets a 402. A bad signature is
            // answered with 402 on a sub container reached by intent, with 403 on the main
            // container, and otherwise with a new connection request.
            case 401: {
                boolean _promptReauth = false;

                // check the nodeID matches the current connection
                if (_connection == null || aSenderNodeID.equals(_connection.getRemoteDeviceID()) == false) {
                    GTLog.DBGPRINTF(16, TAG, "onControlMessageReceived, re-auth required \n");

                    // we are on the main container
                    if (mSubContainerControlListener == null) {
                        GTLog.DBGPRINTF(16, TAG, "onControlMessageReceived, prompt re-auth \n");
                        mContainerAuthorized = true;
                        sendControlMessage(403, InterDeviceUtils.createSpecificNodeGDWearAddress(GTBaseContext.getInstance().getApplicationContext().getPackageName(), aSenderNodeID));
                    } else {
                        // if we are on the sub container then we request a new connection.
                        _promptReauth = true;
                        try {
                            // Requests a new connection to the main container using the fixed
                            // prefix plus this app's package name.
                            mIccManager.sendConRequest("!!GDWEAR!!" + GTBaseContext.getInstance().getApplicationContext().getPackageName(), false, true, false, null, null);
                        } catch (GTServicesException _e) {
                            GTLog.DBGPRINTF(12, TAG, " reauth request failed error = " + _e.toString() + "\n");
                        }
                    }
                } else if (aSenderNodeID.equals(_connection.getRemoteDeviceID()) && _connection.verifyRemoteContainerSignature(aControlMessagePayload)) {
                    GTLog.DBGPRINTF(16, TAG, "onControlMessageReceived, connection validated \n");
                    sendControlMessage(402, InterDeviceUtils.createSpecificNodeGDWearAddress(_connection.getPackageName(), _connection.getRemoteDeviceID()));
                } else if (!_connection.verifyRemoteContainerSignature(aControlMessagePayload)) {
                    if (mSubContainerControlListener != null && aFromIntent) {
                        GTLog.DBGPRINTF(16, TAG, "onControlMessageReceived, connection unlocked \n");
                        sendControlMessage(402, InterDeviceUtils.createSpecificNodeGDWearAddress(_connection.getPackageName(), _connection.getRemoteDeviceID()));
                    } else if (mSubContainerControlListener == null) {
                        // we are on the main container
                        GTLog.DBGPRINTF(16, TAG, "onControlMessageReceived, connection re-auth required \n");
                        sendControlMessage(403, InterDeviceUtils.createSpecificNodeGDWearAddress(GTBaseContext.getInstance().getApplicationContext().getPackageName(), aSenderNodeID));
                    } else {
                        // on the sub container request a new connection.
                        _promptReauth = true;
                        GTLog.DBGPRINTF(16, TAG, "onControlMessageReceived, re-auth required as validation mismatch \n");
                        try {
                            mIccManager.sendConRequest("!!GDWEAR!!" + GTBaseContext.getInstance().getApplicationContext().getPackageName(), false, true, false, null, null);
                        } catch (GTServicesException _e) {
                            GTLog.DBGPRINTF(12, TAG, " reauth request failed error = " + _e.toString() + "\n");
                        }
                    }
                }

                // remember the remote device has data for us once authorisation is granted.
                if (_promptReauth == true) {
                    mRemoteDevicePendingDataMessage = true;
                }
            }
                break;

            // The remote is unlocked; the held message is sent over the connection looked up
            // above.
            case 402:
                // remote container is ready, dispatch the pending message.
                if( mInterDeviceDataControl.isPendingDataMessage() ) {
                    mInterDeviceDataControl.processPendingDataMessage(_connection);
                }
                break;

            // The remote asks for reauthorisation, so this side requests a fresh connection.
            case 403:
                try {
                    mIccManager.sendConRequest("!!GDWEAR!!" + GTBaseContext.getInstance().getApplicationContext().getPackageName(), false, true, false, null, null);
                } catch (GTServicesException _e) {
                    _e.printStackTrace();
                }
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Runs its body once for the lifetime of the instance and sends 403 to the bare prefix address
     * only when the ICC manager state equals 0.
     */
    public void onContainerAuthorized() {
        if (mContainerAuthorized == false) {
            GTLog.DBGPRINTF(16, TAG, "onContainerAuthorized() - prompt reauth of running connected apps \n");
            // only needs doing once
            mContainerAuthorized = true;

            // only issue this if the ICC manager is in the connected state.
            if (mIccManager.getIccManagerState().equals(0)) {
                sendControlMessage(403, "!!GDWEAR!!");
            }
        }
    }

    /**
     * Sub container only; the listener fills both buffers, and null is returned when either comes
     * back empty, so callers get both values or nothing.
     */
    public GDAppInfo getGDAppInfo() {
        if (mSubContainerControlListener != null) {
            //return the app ID & version via this class object
            StringBuffer _gdAppID = new StringBuffer();
            StringBuffer _gdAppVersion = new StringBuffer();

            mSubContainerControlListener.retrieveGDApplicationIdentifiers(_gdAppID, _gdAppVersion);

            GDAppInfo _appInfo = new GDAppInfo();
            _appInfo.mGDAppID = _gdAppID.toString();
            _appInfo.mGDAppVersion = _gdAppVersion.toString();

            if (_gdAppID.length() == 0 || _gdAppVersion.length() == 0) {
                return null;
            }

            return _appInfo;
        }

        return null; // only available on the sub container
    }

    // Data Layer Messaging Callback Interface
    @Override
    public Context getApplicationContext() {
        return GTBaseContext.getInstance().getApplicationContext();
    }

    @Override
    public void onLocalDebugLog(String appKey, String aLog) {
        GTLog.DBGPRINTF(16, appKey, aLog);
    }

    /**
     * Failed CON_REQ sends are ignored. For control and policy messages any result other than 1
     * counts as failure: a control failure goes to the data control, a policy failure is only
     * logged.
     */
    @Override
    public void onMessageSentResult(IccCommand aCommand, int aError) {
        //currently we only want to trap failures.
        if (aCommand == IccCommand.INTER_DEVICE_CON_REQ) {
            // nothing to do for auth requests
        } else {
            if (aCommand == IccCommand.INTER_DEVICE_CONTROL) {
                if (aError != 1) {
                    onControlMessageError();
                }
            } else if (aCommand == IccCommand.INTER_DEVICE_POLICY) {
                if (aError != 1) {
                    GTLog.DBGPRINTF(16, TAG, "Policy Message sent failure error = " + aError + "\n");
                }
            }
        }
    }

    /**
     * The connection is looked up by aNodeID as the key; aRequestID is not passed on to the data
     * control.
     */
    @Override
    public void onDataReceived(String aNodeID, String aServiceID, String aVersion, int aMessageTypeID,
                                      String aMethod, int aRequestID, int aByteArrayID) {
        waitForInterDeviceManagerSetupComplete();
        InterDeviceConnection _connection = getInterDeviceConnection(aNodeID);

        if (_connection == null) {
            GTLog.DBGPRINTF(12, TAG, "onDataReceived ( ) no remote device connection\n");
            return;
        } else {
            mInterDeviceDataControl.receivedData(_connection, aNodeID, aServiceID, aVersion, aMessageTypeID, aMethod, aByteArrayID);
        }
    }

    /**
     * Accepts a policy only over a ready connection: the text is Base64-decoded, decrypted with
     * that connection's shared secret, and a null or empty result is dropped.
     */
    @Override
    public void onPolicyMessageReceived( String aNodeID, String aPolicyDetails ) {
        InterDeviceConnection _connection = getInterDeviceConnection(aNodeID);

        GTLog.DBGPRINTF(16, TAG, "onPolicyMessageReceived ( )\n");
        if (_connection == null || _connection.isConnectionReady() != true) {
            GTLog.DBGPRINTF(16, TAG, "onPolicyMessageReceived - No current connection\n");
            return;
        }

        byte[] _byteEncryptedPolicyDetails = Base64.decode(aPolicyDetails, Base64.DEFAULT);
        byte[] _byteDecryptedPolicy = _connection.decryptReceivedData(_byteEncryptedPolicyDetails);

        if( _byteDecryptedPolicy == null || _byteDecryptedPolicy.length == 0 ) {
            return;
        }

        String _policy = new String(_byteDecryptedPolicy);
        // On a sub container processSubContainerPolicy sends this policy back to aNodeID before
        // storing it.
        processSubContainerPolicy(_policy, aNodeID);
    }

    /**
     * Before setup the listener is held and handed over in setupInterDeviceManager; after setup it
     * goes straight to the data control.
     */
    public void setServiceClientListener(ServiceClientListener aListener) {
        GTLog.DBGPRINTF(16, TAG, "setServiceClientListener() - aListener = " + aListener + " DeviceDataControl = " + mInterDeviceDataControl + "\n");

        if (mInterDeviceDataControl != null) {
            mInterDeviceDataControl.setServiceClientListener(aListener);
        } else {
            mServiceClientListener = aListener;
        }
    }

    // function called by client to listen for incoming requests from device via wearable data layer.
    public void setServiceListener(ServiceListener aListener) {
        GTLog.DBGPRINTF(16, TAG, "setServiceListener() - aListener = " + aListener + " DeviceDataControl = " + mInterDeviceDataControl + "\n");

        if (mInterDeviceDataControl != null) {
            mInterDeviceDataControl.setServiceListener(aListener);
        } else {
            mServiceListener = aListener;
        }
    }

    /**
     * Returns null when the bytes are not valid JSON or the key is absent, since getString throws
     * JSONException for a missing key. The bytes are read with the platform default charset.
     */
    private String extractFromSecurePackage(byte[] aByteDecryptedAuthKey, String aKeyToExtract) {
        String _encodedRetrieved;
        JSONObject _json;
        String _subContainerPolicy = null;

        _encodedRetrieved = new String(aByteDecryptedAuthKey);

        try {
            _json = new JSONObject(_encodedRetrieved);
            _subContainerPolicy = _json.getString(aKeyToExtract);
        } catch (JSONException e) {
            GTLog.DBGPRINTF(12, TAG, "extractFromSecurePackage(): " + "exception extracting key: " + e.getMessage() + "\n");
        }

        return _subContainerPolicy;
    }

    /**
     * Setting this makes the instance act as the main container in every role check.
     */
    public void setInterDeviceContainerControlListener(InterDeviceContainerControlListener aListener) {
        mContainerControlListener = aListener;
    }

    /**
     * Used only when no container listener is set, since role checks test the container listener
     * first.
     */
    public void setInterDeviceSubContainerListener(InterDeviceSubContainerControlListener aSubContainerListener) {
        mSubContainerControlListener = aSubContainerListener;
    }

    public void setInterDeviceConnectedListener(InterDeviceConnectedListener aListener) {
        mDeviceConnectedListener = aListener;
    }

    /**
     * Replaces any connection already stored under the same key.
     */
    private void addInterDeviceConnection(String aSource, InterDeviceConnection aConnection) {

        GTLog.DBGPRINTF(16, TAG, "addInterDeviceConnection() - RemoteID = " + aSource + " connectionCount = " + mDeviceConnections.size() + "\n");

        mDeviceConnections.put(aSource, aConnection);
    }

    /**
     * Exact key match only; a raw address and its node-specific form are different keys. Every
     * stored key is logged on each lookup.
     */
    private InterDeviceConnection getInterDeviceConnection(String aSource) {
        InterDeviceConnection _connection;

        GTLog.DBGPRINTF(16, TAG, "getInterDeviceConnection() - RemoteID = " + aSource + " connectionCount = " + mDeviceConnections.size() + "\n");

        _connection = mDeviceConnections.get(aSource);

        GTLog.DBGPRINTF(16, TAG, "getInterDeviceConnection() - connection = " + _connection + "\n");

        //for debug purposes output connection details
        Iterator _entries = mDeviceConnections.entrySet().iterator() ;
        while ( _entries.hasNext() == true )
        {
            Map.Entry _entry = (Map.Entry) _entries.next();
            GTLog.DBGPRINTF(16, TAG, "getInterDeviceConnection() - key = " + (String)_entry.getKey() + "\n");
        }

        return _connection;
    }

    // tracks the last processed connect / disconnect so duplicates are ignored
    private final class DeviceConnectionState {
        private int state                   = DEVICE_INITIAL;
        // disconnect processed
        private final static int DEVICE_DISCONNECTED    = 2;
        // connect processed
        private final static int DEVICE_CONNECTED       = 1;
        // initial value
        private final static int DEVICE_INITIAL         = 0;

        public DeviceConnectionState() {
            super();
        }

        public final boolean isConnected () {
            if (this.state == DEVICE_CONNECTED)
                return true;
            else
                return false;
        }

        public final boolean isDisconnected () {
            if (this.state == DEVICE_DISCONNECTED)
                return true;
            else
                return false;
        }

        public final void setDisconnected() {
            this.state = DEVICE_DISCONNECTED;
        }

        public final void setConnected() {
            this.state = DEVICE_CONNECTED;
        }
    }
}
