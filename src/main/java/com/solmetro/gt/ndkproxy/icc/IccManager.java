/*
 * Runs inter-container communication for the app as one process-wide object. It takes side-channel
 * commands (connection, activation, certificate signing, reauth, front, stream push and
 * inter-device), checks their annotations, does DH-container key exchange through
 * GTContainerCrypto, and reports results to the registered listeners. It also sends outgoing
 * service requests and replies over IccConnection sockets. Connections live in the shared
 * IccConnectionRegistrar map, keyed by application or package name, and DH containers, peer
 * certificates and enterprise-match results sit in static maps with the same keys, so
 * removeConnection and onClosing must keep them in step. Outgoing work is posted as task objects
 * to the service thread's Messenger. Requests and replies made before a socket is connected wait
 * in pendingRequests and pendingResponses until a QueueProcessor thread, started from
 * onClientConnected or onServerConnected, drains them.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import com.solmetro.gt.background.IccBackgroundListener;
import com.solmetro.gt.containercomms.invoke.SideChannelSignallingServiceImpl;
import com.solmetro.gt.icc.ActivationDelegationClientListener;
import com.solmetro.gt.icc.ActivationDelegationServerListener;
import com.solmetro.gt.icc.AppContainerState;
import com.solmetro.gt.icc.AppControl;
import com.solmetro.gt.icc.AuthDelegationClientEventsListener;
import com.solmetro.gt.icc.AuthDelegationServerEventsListener;
import com.solmetro.gt.icc.CertificateSigningRequestClientListener;
import com.solmetro.gt.icc.CertificateSigningRequestServerListener;
import com.solmetro.gt.icc.FrontParams;
import com.solmetro.gt.icc.GTBox;
import com.solmetro.gt.icc.GTInteger;
import com.solmetro.gt.icc.GTServicesException;
import com.solmetro.gt.icc.ICCController.ForegroundOption;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.icc.IccCoreProtocolTag;
import com.solmetro.gt.icc.IccManagerState;
import com.solmetro.gt.icc.IccManagerStateListener;
import com.solmetro.gt.icc.IccProtocol;
import com.solmetro.gt.icc.IccSenderData;
import com.solmetro.gt.icc.IccSideChannelEvent;
import com.solmetro.gt.icc.IccVersion;
import com.solmetro.gt.icc.ListenerAlreadySetException;
import com.solmetro.gt.icc.OnSideChannelDataSentListener;
import com.solmetro.gt.icc.ReauthClientListener;
import com.solmetro.gt.icc.ReauthServerListener;
import com.solmetro.gt.icc.ServiceClientListener;
import com.solmetro.gt.icc.ServiceListener;
import com.solmetro.gt.icc.impl.IccRequestQueue;
import com.solmetro.gt.interdevice_icc.InterDeviceManager;
import com.solmetro.gt.interdevice_icc.InterDeviceUtils;
import com.solmetro.gt.ndkproxy.GTInit;
import com.solmetro.gt.ndkproxy.icc.migration.AuthDelMigrationResponseHandler;
import com.solmetro.gt.ndkproxy.icc.migration.AuthDelegationMigrationListener;
import com.solmetro.gt.ndkproxy.icc.reauth.client.ReauthRequestToSend;
import com.solmetro.gt.ndkproxy.icc.reauth.client.ReauthResponseToHandle;
import com.solmetro.gt.ndkproxy.icc.reauth.server.ReauthRequestToHandle;
import com.solmetro.gt.ndkproxy.icc.reauth.server.ReauthResponseToSend;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.ndkproxy.util.GTUtils;
import com.solmetro.gt.util.ByteArrayBuffer;
import com.solmetro.gt.utils.CONREQ_Parameters;
import com.solmetro.gt.utils.CONRESP_Parameters;
import com.solmetro.gt.utils.FeatureSetBridge;
import com.solmetro.gt.utils.IccAppInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class IccManager implements com.solmetro.gt.icc.ICCController {
    /**
     * Error code passed to onAuthDelegationResponse when an auth CON_RESP reports an
     * enterprise-user mismatch and the client listener does not choose to defer the check.
     */
    static final int ICC_ERROR_ENTERPRISE_USER_NOT_MATCH = 4;
    /**
     * Error code that tryMigrate passes, together with a successful flag and the auth key, when
     * the migration handler answers MIGRATE.
     */
    static final int ICC_ERROR_SHOULD_MIGRATE_CONTAINER = 5;
    /* package */static final int ICC_ERROR_FAILURE_SECURITY = 1;

    /**
     * Created once by createInstance; getInstance throws until then, so createInstance must run
     * first in the process.
     */
    private static IccManager _instance;
    private static final String TAG = "IccManager";
    /* package */static final long WAIT_TIMEOUT_MS = 20 * 1000;

    /**
     * Static, so all callers share it. Keys differ by flow: package name in processActReq and
     * processCsrReq, appID in the auth part of processConReq, and package plus "." plus activity
     * for V2 activation and CSR responses. removeConnection drops only the entry under the exact
     * string it is given.
     */
    private static final HashMap<String, GTContainerCrypto> _dhContainerStore = new HashMap<String, GTContainerCrypto>();
    /**
     * Holds the container that processConReq replaced for an appID, so processConResp can still
     * decrypt a secure package built against the previous public key.
     */
    private static final HashMap<String, GTContainerCrypto> _dhContainerStoreBackup = new HashMap<String, GTContainerCrypto>();
    /**
     * Filled by onClosing with the peer's certificate: the server cert when this side was the
     * client, otherwise the client cert. sendTo_intraDevice reads it back to decide whether a
     * STREAM_PUSH can stand in for a full CON_REQ.
     */
    private static Map<String, byte[]> certificateCache = new HashMap<String, byte[]>();
    /**
     * The last enterprise-user-match result per peer, saved at close. New connections from
     * processStreamPush and the stream-push branch of sendTo_intraDevice start from it, with a
     * missing entry treated as false.
     */
    private static Map<String, Boolean> enterpriseMatchCache = new HashMap<String, Boolean>();
    /**
     * Maps a request ID to an app ID when bringing the peer to the front failed.
     * isPendingFrontRequest removes entries as it reads them, so QueueProcessor retries FRONT at
     * most once per recorded ID.
     */
    private static final HashMap<String, String> _pendingFrontRequest = new HashMap<String, String>();
    /**
     * Requests made while the socket was not connected. They are added under the instance monitor
     * and sent by QueueProcessor once a connection is reported up.
     */
    private ArrayList<IccRequestObject> pendingRequests;
    /**
     * Replies queued by replyTo_intraDevice while the socket is not connected, drained by the
     * second loop of QueueProcessor.
     */
    private ArrayList<IccResponseObject> pendingResponses;
    /**
     * Stops a second QueueProcessor from starting. processPendingRequests sets it under the
     * instance monitor and the thread clears it at the end of run().
     */
    boolean requestQueueProcessingNow;

    /**
     * Guards _state and _stateListeners. It is kept apart from the instance monitor so state
     * updates and listener changes do not wait behind the synchronized send methods.
     */
    private Object ICC_MANAGER_STATE_LOCK;
    /**
     * Injected through setIccRequestQueue and used without null checks in processConResp and
     * onSideChannelData. It must be set before side-channel data arrives.
     */
    private IccRequestQueue _iccRequestQueue;
    /**
     * Serialises the attachment-send callbacks so only one reaches a listener at a time.
     */
    private Object m_syncSendObject;
    /**
     * One monitor shared by onReceiveMessage and every attachment-receive callback, so listeners
     * see incoming message events one at a time and in arrival order.
     */
    private Object m_syncReceiveObject;

    /**
     * Messenger of the service thread; tasks posted to it are executed there.
     */
    private Messenger _serviceMessenger;
    /**
     * Becomes true once instigateServiceBinding has started the IccManagerImpl thread. Both send
     * paths throw SERVICES_GENERAL while it is false.
     */
    private boolean _boundToService;

    /* package */SideChannelSignallingServiceImpl _sideChannel;

    /**
     * Created in instigateServiceBinding; its _serviceThreadMessenger becomes _serviceMessenger,
     * which every posted task goes through.
     */
    IccManagerImpl iccManagerImpl = null;
    /**
     * Pre-incremented by getNewRequestNumber; its only caller, sendTo_intraDevice, is
     * synchronized, so IDs built from it do not repeat within the process.
     */
    private int requestNumber; // init 0
    /**
     * Supplied once at construction; processFront uses it to bring this app to the foreground.
     */
    private AppControl _appControl;

    /**
     * Client-side listeners. Each setter stores its listener once and throws
     * ListenerAlreadySetException on a second call.
     */
    AuthDelegationClientEventsListener _authDelegClientListener;
    ActivationDelegationClientListener _actDelegClientListener;
    CertificateSigningRequestClientListener _csrClientListener;
    ServiceClientListener _serviceClientListener;

    /**
     * Keeps track of all IccManager State listeners for the app.
     */
    private Set<IccManagerStateListener> _stateListeners;
    /**
     * Set by registerCurrentAuthDelegate and possibly ending in one of the ICC application
     * endings. processConReq declines auth requests from a package that this ID starts with, and
     * isAuthDelegateNativeIdPackageMatch compares it to a bare package name after removing the
     * ending.
     */
    private String _currentAuthDelegateBundleId;
    /**
     * Decides in tryMigrate whether a migration auth response leads to migration, plain
     * authentication or a lock. Without it tryMigrate only logs.
     */
    private AuthDelMigrationResponseHandler migrationResponseHandler;
    /**
     * Provides the local feature set sent in auth CON_RESP annotations and receives the peer's set
     * in processConResp. It must be set before any auth traffic, because both paths call it
     * directly.
     */
    private FeatureSetBridge featureSetBridge;

    AuthDelegationMigrationListener _authDelMigrationListener;

    /**
     * Server-side listeners, registered once each by their setters.
     */
    AuthDelegationServerEventsListener _authDelegServerListener;
    ActivationDelegationServerListener _actDelegServerListener;
    CertificateSigningRequestServerListener _csrServerListener;
    ServiceListener _serviceListener;

    /**
     * Only exposed through getters here; reauth messages themselves are handled by the reauth
     * request and response classes, which get this manager passed in.
     */
    ReauthClientListener _reauthClientListener;
    ReauthServerListener _reauthServerListener;

    /**
     * One mutable state object for the manager's lifetime. setIccManagerState changes it in place
     * and hands this same instance to each listener's update task.
     */
    private IccManagerState _state;
    /**
     * Handles every address that InterDeviceUtils.isInterDeviceAddress recognises. It is set by
     * setGDWearInterDeviceManager and used without null checks on those paths.
     */
    InterDeviceManager _interDeviceManager;
    private OnSideChannelDataSentListener sideChannelDataSentListener;

    /**
     * A reply parked until its connection's socket is up. front holds a ForegroundOption ordinal,
     * which QueueProcessor turns back into the enum with createFromOrdinal.
     */
    private class IccResponseObject {
        public String appID;
        public String requestID;
        public Bundle result;
        public Integer front;
        public String[] attachments;

        IccResponseObject(String appID_, String requestID_, Bundle result_, String attachments[], Integer front_) {
            appID = appID_;
            requestID = requestID_;
            result = result_;
            front = front_;
            this.attachments = attachments;
        }
    }

    /**
     * A service request parked until its connection is up. It keeps all sendRequestTo arguments,
     * with the foreground option stored as an ordinal.
     */
    private class IccRequestObject {
        public String appID;
        public String requestID;
        public String serviceID;
        public String version;
        public String method;
        public Bundle params;
        public Integer front;
        public String[] attachments;

        IccRequestObject(String appID_, String requestID_, String serviceID_, String version_, String method_,
                Bundle params_, String attachments[], Integer front_) {
            appID = appID_;
            requestID = requestID_;
            serviceID = serviceID_;
            version = version_;
            method = method_;
            params = params_;
            front = front_;
            this.attachments = attachments;
        }
    }

    private IccManager() {
    }

    /**
     * Sets up the queues, locks, listener set and state first, and calls instigateServiceBinding
     * last, so every field the service thread can reach already exists when the thread starts.
     */
    private IccManager(AppControl appControl) {
        _appControl = appControl;

        pendingRequests = new ArrayList<IccRequestObject>(4);
        pendingResponses = new ArrayList<IccResponseObject>(4);
        requestQueueProcessingNow = false;
        ICC_MANAGER_STATE_LOCK = new Object();
        m_syncReceiveObject = new Object();
        m_syncSendObject = new Object();
        _stateListeners = new HashSet<IccManagerStateListener>();
        _state = new IccManagerState();
        instigateServiceBinding();
    }

    /**
     * Synchronized on the instance, the same monitor used by sendTo, removeRequestFromQueue and
     * the dead-request purge in sendRequestUsingV2.
     */
    private synchronized void addRequestToQueue(IccRequestObject req) {
        pendingRequests.add(req);
    }

    private synchronized void addResponseToQueue(IccResponseObject resp) {
        pendingResponses.add(resp);
    }

    private static boolean arrayEqualsWithLength(byte[] ar1, byte[] ar2, int len) {
        if (ar1 == null || ar2 == null) {
            return false;
        }
        if (ar1 == ar2) {
            return true;
        }

        for (int i = 0; i < len; i++) {
            if (ar1[i] != ar2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null on either side counts as a mismatch, so a connection with no stored certificate
     * always fails its certificate check. Otherwise the arrays must be equal byte for byte.
     */
    private static boolean certificatesMatch(byte[] ar1, byte[] ar2) {
        if (ar1 == null || ar2 == null) {
            return false;
        }
        return Arrays.equals(ar1, ar2);
    }

    /**
     * Used by sendResponseUsingV2 when the double foreground check says the app is in the
     * background. It removes the peer's connection instead of sending, and throws nothing.
     */
    private void cleanupInBackground(final String appID) {
        GTLog.DBGPRINTF(14, TAG, "In Background so not sending Response\n");
        IccConnection connection = connectionForApp(appID);

        // drop the active request and close the connection
        if (connection != null) {
            GTLog.DBGPRINTF(16, TAG, "Remove connection\n");
            removeConnection(appID);
        }
    }

    /**
     * Called only from shutDownICC, which holds the instance monitor while it clears both lists.
     */
    private void clearQueues() {
        pendingRequests.clear();
        pendingResponses.clear();
    }

    /**
     * First looks up the exact name, then tries each ICC application ending in turn. If the name
     * contains an ending E (for example "pkgE"), it looks up the part before E ("pkg") and stops
     * even when that lookup fails. If the name does not contain E, it tries name plus E and stops
     * at the first match. A null name returns null.
     */
    public static IccConnection connectionForApp(String application) {
        GTLog.DBGPRINTF(16, TAG, "IccManager.connectionForApp IN: Application: " + application + "\n");
        if (application == null) {
            GTLog.DBGPRINTF(13, TAG, "IccManager.connectionForApp application == null" + "\n");
            return null;
        }

        Map<String, IccConnection> connections = IccConnectionRegistrar.getInstance();
        IccConnection connection = connections.get(application);
        if (null == connection) {

            for (String iccActivityName : IccCoreProtocolTag.IccApplicationEndings) {

                int pos = application.lastIndexOf(iccActivityName);
                // lastIndexOf finds the last occurrence, so for "aEbE" the prefix looked up is
                // "aEb". The break means no later ending is tried once one is found in the name.
                if (-1 != pos) {
                    // activityname without sub
                    String packageName = application.substring(0, pos);

                    connection = connections.get(packageName);
                    GTLog.DBGPRINTF(16, TAG, "IccManager.connectionForApp : package name = " + packageName + "\n");
                    break;
                } else {

                    // The name has no such ending, so the connection may be registered under the
                    // longer activity-style key; the first ending that produces a hit wins.
                    String packageName = application.concat(iccActivityName);

                    IccConnection tempConnection = connections.get(packageName);
                    if (tempConnection != null) {
                        GTLog.DBGPRINTF(16, TAG, "IccManager.connectionForApp: matched connection: " + packageName
                                + "\n");
                        connection = tempConnection;
                        break;
                    }

                }
            }
        }
        
        return connection;
    }

    /**
     * Falls back to a lookup by package name and, on a hit, also registers the connection under
     * the application name. Later connectionForApp calls then find it directly, and
     * removeConnection clears both keys because it removes by value.
     */
    static IccConnection connectionForAppOrPackage(String application, String pkgName) {
        IccConnection connection = connectionForApp(application);
        if (connection == null) {
            Map<String, IccConnection> connections = IccConnectionRegistrar.getInstance();
            connection = connections.get(pkgName);
            if (connection != null) {
                connections.put(application, connection);
            }
        }
        return connection;
    }

    /**
     * Synchronized, so concurrent first calls build only one instance. The AppControl of the first
     * call is kept and any later argument is ignored.
     */
    public static synchronized IccManager createInstance(AppControl appControl) {
        GTLog.DBGPRINTF(16, TAG, "+ createInstance()\n");
        if (_instance == null) {
            _instance = new IccManager(appControl);
        }

        GTLog.DBGPRINTF(16, TAG, "- createInstance()\n");
        return _instance;
    }

    /**
     * Checks are ordered wiped, then remote locked, then not provisioned. A container that is both
     * wiped and unprovisioned gives 510. A result of 0 means usable; callers test for a value
     * above 0 or different from 0.
     */
    public static int getErrorForContainerState(final AppContainerState state) {
        if (state.isWiped()) {
            return 510;// wiped
        } else if (state.isRemoteLocked()) {
            return 509;// remote locked
        } else if (!state.isProvisioned()) {
            return 504;// not activated
        } else {
            return 0;
        }

    }

    /**
     * Throws a RuntimeException instead of returning null, so callers need not null-check but must
     * not run before createInstance.
     */
    public static synchronized IccManager getInstance() {
        GTLog.DBGPRINTF(19, TAG, "+ getInstance()\n");
        if (_instance == null) {
            throw new RuntimeException("IccManager hasn't yet been created.");
        }

        GTLog.DBGPRINTF(19, TAG, "- getInstance()\n");
        return _instance;
    }

    /**
     * Returns null when appID is null or no connection matches it, including after
     * removeConnection; callers that need the ID must read it before removing.
     */
    private String getLastRequestID(final String appID) {
        if (null != appID) {
            IccConnection connection = connectionForApp(appID);

            if (null != connection) {
                return connection.lastSentRequestID;
            }
        }

        return null;

    }

    /**
     * Covers only the three container-state codes that getErrorForContainerState produces; any
     * other code gives "Unspecified error".
     */
    private String getMessageForErrorCode(int errorCode) {
        String errorMessage;
        switch (errorCode) {
        case 510:// wiped
            errorMessage = "Application wiped";
            break;
        case 509:// remote locked
            errorMessage = "Application remote locked";
            break;
        case 504:// not activated
            errorMessage = "Application not activated";
            break;
        default:
            errorMessage = "Unspecified error";
            break;
        }
        return errorMessage;
    }

    /**
     * Pre-increment, so the first request ID in the process carries 1. Not synchronized itself and
     * relies on its synchronized caller.
     */
    private int getNewRequestNumber() {
        return ++requestNumber;
    }

    /**
     * Always throws SERVICES_APP_NOT_FOUND. Callers place it where a null or uninstalled appInfo
     * must stop execution before appInfo is used.
     */
    private void handleApplicationNotInstalled(String appID) throws GTServicesException {
        final String errorMessage = "IccManager::sendResponseUsingV2: cannot open the URL resource for custom scheme: "
                + appID + ".sc2 Ensure that an application is installed that responds to the custom URL scheme.\n";
        GTLog.DBGPRINTF(12, TAG, "sendResponseUsingV2( " + appID + " ) OUT: " + errorMessage + "\n");
        throw new GTServicesException(GTServicesException.Code.SERVICES_APP_NOT_FOUND, 0, errorMessage);
    }

    /**
     * Throws if called while already bound. The thread and messenger are created only when
     * iccManagerImpl is still null, and _boundToService is set in the same step.
     */
    private void instigateServiceBinding() {
        GTLog.DBGPRINTF(16, TAG, "IccManager.instigateServiceBinding() IN:\n");

        // if Icc Manager is already bound, should not instigate again
        if (_boundToService) {
            GTLog.DBGPRINTF(12, TAG, "IccManager.instigateServiceBinding() - called when already bound.\n");
            throw new RuntimeException("instigateServiceBinding() called when already bound");
        }

        GTLog.DBGPRINTF(16, TAG, "IccManager.instigateServiceBinding() starting...\n");
        if (iccManagerImpl == null) {
            iccManagerImpl = new IccManagerImpl();
            // blackStart must run before its messenger is read on the next line, so that the
            // service thread's messenger is the one stored.
            iccManagerImpl.blackStart();
            _serviceMessenger = iccManagerImpl._serviceThreadMessenger;
            _boundToService = true;
        }
        GTLog.DBGPRINTF(16, TAG, "IccManager.instigateServiceBinding() ...bound\n");

        GTLog.DBGPRINTF(16, TAG, "IccManager.instigateServiceBinding() OUT\n");
    }

    /**
     * Returns true when the registered delegate ID equals packageName exactly. Otherwise it
     * removes the first ICC ending found in the ID and compares what is left, so an ID "pkgE"
     * matches "pkg". It returns false when no delegate is registered or no ending occurs in the
     * ID.
     */
    private boolean isAuthDelegateNativeIdPackageMatch(String packageName) {
        if (null != _currentAuthDelegateBundleId) {
            if (_currentAuthDelegateBundleId.equals(packageName)) {
                return true;
            } else {
                for (String iccActivityName : IccCoreProtocolTag.IccApplicationEndings) {

                    int pos = _currentAuthDelegateBundleId.lastIndexOf(iccActivityName);
                    if (-1 != pos) {
                        // activityname without sub
                        String packageNamepart = _currentAuthDelegateBundleId.substring(0, pos);

                        return packageNamepart.equals(packageName);
                    }
                }
            }
        }
        GTLog.DBGPRINTF(13, TAG, "isAuthDelegateNativeIdPackageMatch: package name doesn't match: currentAuthDelegateBundleId = " + _currentAuthDelegateBundleId + ", packageName = " + packageName + "\n");

        return false;
    }

    /**
     * True only when three things hold: appID contains the service-class marker string, either
     * enterprise match flag is explicitly FALSE, and the package before the marker is the current
     * auth delegate.
     */
    private boolean isMigrationResponse(CONRESP_Parameters parameters, String appID) {
        if (!appID.contains("com.solmetro.gd.service.GDIccService")) {
            GTLog.DBGPRINTF(13, TAG, "isMigrationResponse: Icc version mismatch\n");
            return false;
        }

        // Boolean.FALSE.equals treats a missing flag (null) as no mismatch, so only an explicit
        // false marks a migration response.
        Boolean isMigrationResponse = Boolean.FALSE.equals(parameters.enterpriseUserMatch)
                || Boolean.FALSE.equals(parameters.strictEnterpriseUserMatch);
        if (!isMigrationResponse) {
            return false;
        }

        // The package is everything before the marker minus one separator character: for "a.b."
        // followed by the marker it yields "a.b".
        String packageName = appID
                .substring(0, appID.indexOf("com.solmetro.gd.service.GDIccService") - 1);
        if (!isAuthDelegateNativeIdPackageMatch(packageName)) {
            GTLog.DBGPRINTF(13, TAG, "isMigrationResponse: Auth delegate bundle id mismatch" + "\n");
            return false;
        }

        return true;
    }

    /**
     * Asks the side channel which app pkgName belongs to and looks up that app's connection. It
     * reports a back connect when that connection exists but its socket is not yet connected,
     * meaning the peer is connecting back to a connection this side set up.
     */
    private boolean isThisABackConnect(final String pkgName) {
        GTLog.DBGPRINTF(16, TAG, "processConReq: isThisABackConnect" + "\n");
        final IccAppInfo appInfo = _sideChannel.canSendSideChannelData(pkgName);
        if (appInfo != null) {
            final IccConnection activityConnection = connectionForApp(appInfo.getApplicationName());
            if (activityConnection != null) {
                GTLog.DBGPRINTF(16, TAG, "processConReq: in isThisABackConnect, activity mapped connection found !!!" + "\n");
                return !activityConnection.isSocketConnected();
            }
        }

        return false;
    }

    /**
     * Saves the peer's certificate and enterprise match before removing the connection, so a later
     * sendTo can try STREAM_PUSH. It removes only if the registry still maps the peer ID, or
     * failing that the peer activity, to this same object, so closing a stale connection does not
     * tear down its replacement.
     */
    static void onClosing(IccConnection connection) {
        String peerId = connection.getPeerId();

        if (connection.isThisTheClient()) {
            certificateCache.put(peerId, connection.serverCert);
        } else {
            certificateCache.put(peerId, connection.clientCert);
        }
        enterpriseMatchCache.put(peerId, connection.isEnterpriseUserMatch());
        if (connectionForApp(peerId) != connection) {
            peerId = connection.getPeerAct();
            if (connectionForApp(peerId) != connection) {
                // a different connection object is now registered for this peer
                GTLog.DBGPRINTF(13, TAG,
                        "Attempt to remove new connection object when closing, rejecting" + "\n");
                return;
            }
        }
        removeConnection(peerId);
    }

    /**
     * Drops any connection for appID and then reports the error to the service client listener
     * with the given code, message and request ID. That listener must be set.
     */
    private void onReceivedConRespConnectionError(final String appID, int code, String message, final String reqId) {
        GTLog.DBGPRINTF(12, TAG, "onReceivedConRespConnectionError(" + appID + ") " + "\n");
        IccConnection connection = connectionForApp(appID);

        if (connection != null) {
            removeConnection(appID);
        }

        _serviceClientListener.onConnectionError(appID, code, message, reqId);
    }

    /**
     * Server side of activation delegation: checks the request and, if accepted, hands it to the
     * activation server listener. The encrypted answer is sent later with sendActResponse, which
     * uses the DH container stored here.
     */
    private void processActReq(final String appID, final String pkgName, final String activityName,
            final Map<String, Object> annotations, final IccVersion version) {
        GTLog.DBGPRINTF(16, TAG, "processActReq(" + appID + ") IN (((((((((((((((((((((" + "\n");
        GTLog.DBGPRINTF(16, TAG, "processActReq() annotations.size()=" + annotations.size() + "\n");
        // One session per package; if another thread registered it first, the SessionAlreadyExists
        // exception is ignored and that session is kept.
        IccSession session = IccSessionRegistrar.getInstance().find(pkgName);
        if (null == session) {
            GTLog.DBGPRINTF(16, TAG, "processActReq: creating a session against " + pkgName + "\n");
            try {
                IccSessionRegistrar.getInstance().add(pkgName, new IccSession(appID, version));
            } catch (IccSessionRegistrar.SessionAlreadyExists e) {
            }
        }

        // Each annotation is read by type: a missing or wrongly typed value becomes null, or false
        // for SPEKESupported.
        final Object annotationServerPublic = annotations.get("serverPublic");
        final byte[] serverPublic = annotationServerPublic instanceof byte[] ? (byte[]) annotationServerPublic : null;

        final Object annotationReqId = annotations.get("requestId");
        final String reqId = annotationReqId instanceof String ? (String) annotationReqId : null;

        final Object annotationAppID = annotations.get("appID");
        final String appIDStr = annotationAppID instanceof String ? (String) annotationAppID : null;

        final Object annotationAppName = annotations.get("appName");
        final String appName = annotationAppName instanceof String ? (String) annotationAppName : null;

        final Object annotationAppVersion = annotations.get("appVersion");
        final String appVersion = annotationAppVersion instanceof String ? (String) annotationAppVersion : null;

        final Object annotationAppLocalAddress = annotations.get("appLocalAddress");
        final String appLocalAddress = annotationAppLocalAddress instanceof String ? (String) annotationAppLocalAddress
                : null;

        final Object annotationNonce = annotations.get("nonce");
        final String nonce = annotationNonce instanceof String ? (String) annotationNonce : null;

        final Object annotationSPEKE = annotations.get("SPEKESupported");
        final boolean spekeSupported = annotationSPEKE instanceof Boolean ? (Boolean) annotationSPEKE : false;

        // Without the peer's public key no derived key can be made, so the request is refused with
        // 400 before any container is stored.
        if (serverPublic == null) {
            GTLog.DBGPRINTF(12, TAG, "processActReq(): serverPublic key is not set" + "\n");
            ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, appID, pkgName, activityName,
                    400, "missing parameters", true);
            return;
        }

        // Stored under pkgName because sendActResponse, including the 507 reply below, looks the
        // container up under that same key.
        GTContainerCrypto container = new GTContainerCrypto();
        _dhContainerStore.put(pkgName, container);

        try {
            container.setRemotePublicKey(serverPublic);
        } catch (Exception e) {
            GTLog.DBGPRINTF(12, TAG, "processActReq(): " + e.getMessage() + "\n");
            ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, appID, pkgName, activityName,
                    500, e.getMessage(), true);
            return;
        }
        
        // appLocalAddress is comma-separated; the first entry starting with pkgName is taken. For
        // "x.one,b.two" and pkgName "b" the match is "b.two".
        String addressMatch = null;
        String[] addresses = appLocalAddress.split(",");
        for (String address : addresses) {
            if (address.startsWith(pkgName)) {
                addressMatch = address;
                break;
            }
        }

        // No address belongs to the requesting package, so a 507 ACT_RESP is sent through
        // sendActResponse. Its exception is ignored because this method has no error path of its
        // own.
        if (addressMatch == null || addressMatch.length() == 0) {
            GTLog.DBGPRINTF(
                    12,
                    TAG,
                    "processActReq(): Address ["
                            + appLocalAddress
                            + "] does not match with the package name ["
                            + pkgName
                            + "]. This is because the Application Native Identifier for the requesting application set in Catalogue/GC does not match actual Package Name, Ensure these match\n");

            try {
                sendActResponse(pkgName, 507, "", "", "");
            } catch (GTServicesException e) {
            }
            return;
        }

        // A false return from the listener is answered with 403. On acceptance nothing is sent
        // from this method.
        if (_actDelegServerListener != null) {
            GTLog.DBGPRINTF(16, TAG, "processActReq() Invoking onReceiveActivationRequest.\n");
            final boolean accepted = _actDelegServerListener.onReceiveActivationRequest(pkgName, appIDStr,
                    appName, appVersion, addressMatch, nonce, spekeSupported);
            if (!accepted) {
                ICCCoreProtocolHelpers.sendRemoteActErrorMessage(_sideChannel, appID, pkgName, activityName,
                        403, "forbidden", true, false);
                GTLog.DBGPRINTF(12, TAG, "processActReq: " + appID + " is forbidden.\n");
                return;
            }
        } else {
            GTLog.DBGPRINTF(12, TAG, "processActReq(): Act delegation currently unavailable" + "\n");
            ICCCoreProtocolHelpers.sendRemoteActErrorMessage(_sideChannel, appID, pkgName, activityName,
                    503, "Act delegation currently unavailable", true, false);
        }

        GTLog.DBGPRINTF(16, TAG, "processActReq() OUT )))))))))))))))))))))))))))))" + "\n");
    }

    /**
     * Client side of activation delegation: checks the ACT_RESP, decrypts the secure package with
     * the stored DH container and reports the result. Every path ends by removing the connection
     * for appID.
     */
    private void processActResp(final String appID, final String pkgName, String activityName,
            final Map<String, Object> annotations, final IccVersion version) {
        GTLog.DBGPRINTF(16, TAG, "processActResp(" + appID + ") IN" + "\n");

        // Any "code" annotation means the peer reported an error. The listener gets code 0, null
        // values and a false flag whatever code arrived.
        if (annotations.containsKey("code")) {
            final Object annotationCode = annotations.get("code");
            final Integer code = annotationCode instanceof Integer ? (Integer) annotationCode : null;

            final Object annotationMessage = annotations.get("message");
            final String message = annotationMessage instanceof String ? (String) annotationMessage : null;

            final Object annotationAuthError = annotations.get("authError");
            final boolean isAuthError = annotationAuthError instanceof Boolean ? (Boolean) annotationAuthError
                    : false;

            GTLog.DBGPRINTF(12, TAG, "processActResp(): error received:" + code + " : " + message + "\n");

            _actDelegClientListener.onActivationDelegationResponse(0, null, null, null, appID, pkgName, false);

            removeConnection(appID);
            return;
        }

        // Both the peer's public key and the encrypted package are needed to decrypt; if either is
        // missing, the response is reported as failed.
        final Object annotationClientPublic = annotations.get("clientPublic");
        final byte[] clientPublic = annotationClientPublic instanceof byte[] ? (byte[]) annotationClientPublic
                : null;

        final Object annotationSecurePackage = annotations.get("securePackage");
        final byte[] securePackage = annotationSecurePackage instanceof byte[] ? (byte[]) annotationSecurePackage
                : null;

        if (clientPublic == null || securePackage == null) {
            GTLog.DBGPRINTF(16, TAG, "processActResp(" + appID + ") Invalid response" + "\n");

            _actDelegClientListener.onActivationDelegationResponse(0, null, null, null, appID, pkgName, false);

            removeConnection(appID);
            return;
        }

        // V2 peers key the DH container by package and activity name, all others by appID
        GTContainerCrypto container = version == IccVersion.V2
                ? _dhContainerStore.get(pkgName + "." + activityName) : _dhContainerStore.get(appID);

        if (container == null) {
            GTLog.DBGPRINTF(12, TAG, "processActResp() - no DH container" + "\n");
            _actDelegClientListener.onActivationDelegationResponse(0, null, null, null, appID, pkgName, false);
            removeConnection(appID);
            return;
        }

        try {
            container.setRemotePublicKey(clientPublic);
        } catch (Exception e) {
            GTLog.DBGPRINTF(12, TAG, "processActResp() - DH Container exception:" + e.getMessage());

            _actDelegClientListener.onActivationDelegationResponse(0, null, null, null, appID, pkgName, false);

            removeConnection(appID);
            return;
        }

        // The derived key comes from this container's key pair and the peer public key just set;
        // decryptDataUsingDerivedKey returning null is treated as a failed decryption.
        byte[] derivedKey = container.getDerivedKey();
        byte[] activationCodeAndPIN = container.decryptDataUsingDerivedKey(securePackage, derivedKey);
        if (activationCodeAndPIN == null) {
            GTLog.DBGPRINTF(12, TAG, "processActResp(): Failed to decrypt secure package" + "\n");

            _actDelegClientListener.onActivationDelegationResponse(0, null, null, null, appID, pkgName, false);

            removeConnection(appID);
            return;
        }

        // The decrypted bytes must be a JSON object with code, provID and pin, plus an optional
        // enrolAddress that defaults to an empty string. A missing required field throws
        // JSONException and is reported as failure.
        String decryptedActivationCode = new String(activationCodeAndPIN);
        try {
            JSONObject jsonObject = new JSONObject(decryptedActivationCode);
            int code = jsonObject.getInt("code");
            String provID = jsonObject.getString("provID");
            String pin = jsonObject.getString("pin");
            String enrolAddress = "";
            if (jsonObject.has("enrolAddress")) {
                enrolAddress = jsonObject.getString("enrolAddress");
            }

            // Code 507 is passed on with its values but with the flag false; any other code is
            // reported with the flag true.
            if (507 == code) {
                _actDelegClientListener.onActivationDelegationResponse(code, provID, pin, enrolAddress, appID,
                        pkgName, false);
            } else {
                _actDelegClientListener.onActivationDelegationResponse(code, provID, pin, enrolAddress, appID,
                        pkgName, true);
            }
        } catch (JSONException e) {
            GTLog.DBGPRINTF(12, TAG, "extractAuthKey(): exception extracting auth key: " + e.getMessage()
                    + "\n");

            _actDelegClientListener.onActivationDelegationResponse(0, null, null, null, appID, pkgName, false);

        }

        removeConnection(appID);
        GTLog.DBGPRINTF(16, TAG, "processActResp(" + appID + ") OUT" + "\n");
    }

    /**
     * Handles an incoming CON_REQ in two parts that can both run: connect sets up a server socket,
     * and authorize sends an encrypted auth key. Both feed one CON_RESP. It returns false only
     * when the request comes from the current auth delegate's package, which makes
     * onSideChannelData process it as a FRONT. Every other outcome returns true, including ones
     * where an error was sent.
     */
    private boolean processConReq(final String appID, final String pkgName, final String actName,
            final Map<String, Object> annotations, final IccVersion version, AppContainerState containerState) {
        GTLog.DBGPRINTF(16, TAG, "processConReq(" + appID + ") IN (((((((((((((((((((((" + "\n");
        GTLog.DBGPRINTF(16, TAG, "processConReq() annotations.size()=" + annotations.size() + "\n");
        GTLog.DBGPRINTF(16, TAG, "processConReq() annotations.toString()=" + annotations.toString() + "\n");

        CONREQ_Parameters params = CONREQ_Parameters.getInstance(annotations);

        Map<String, Object> responseAnnotations = new HashMap<String, Object>(4);
        boolean enterpriseUserMatch = false;
        boolean strictEnterpriseUserMatch = false;

        // A missing container state is replaced by a default AppContainerState, so the checks
        // below still run.
        if (containerState == null) {
            containerState = new AppContainerState();
            GTLog.DBGPRINTF(13, TAG, " processConReq() - containerState is null" + "\n");
        }

        GTLog.DBGPRINTF(16, TAG, "processConReq: B4 CONNECTION CHECK" + "\n");
        if ((params.connect != null) && params.connect.booleanValue()) {

            // container state check, a plain connection is not allowed if the
            // container is not fully provisioned
            int error = getErrorForContainerState(containerState);

            // The container-state block applies only when authorize is explicitly false. For
            // example, a wiped container with connect=true and authorize=false gets an ERROR of
            // 510 "Application wiped"; with authorize null or true the connection goes ahead.
            if ((error > 0) && (params.authorize != null) && !params.authorize) {
                String message = getMessageForErrorCode(error);

                ICCCoreProtocolHelpers.sendErrorMessageByKey(_sideChannel, appID, pkgName, actName, version, error,
                        message, params.requestId, IccCommand.ERROR, false);

                return true;
            }

            GTLog.DBGPRINTF(16, TAG, "processConReq: in connection check" + "\n");

            // Looks up by appID first and then by package, in which case the connection is also
            // aliased under appID.
            IccConnection connection = connectionForAppOrPackage(appID, pkgName);

            // Is this a back connection straight away after the activity
            // connected from sc2?
            boolean isThisABackConnect = false;
            {
                // For a back connect, the connection to reuse is the one registered under the
                // peer's activity name.
                isThisABackConnect = isThisABackConnect(pkgName);
                if (isThisABackConnect) {
                    GTLog.DBGPRINTF(16, TAG, "processConReq - unconnected socket on activity" + "\n");
                    final IccAppInfo appInfo = _sideChannel.canSendSideChannelData(pkgName);
                    connection = connectionForApp(appInfo.getActivityName());
                }
            }

            // Any other existing connection is torn down and rebuilt, because a new CON_REQ means
            // the peer has started over.
            if ((connection != null) && !isThisABackConnect) {
                GTLog.DBGPRINTF(16, TAG, "processConReq: connection object already present" + "\n");
                removeConnection(appID);
                connection = null;
            }

            // Refused with 501 when the ICC server is disabled globally.
            if (!GTInit.isIccServerEnabled()) {
                ICCCoreProtocolHelpers.sendRemoteIccErrorMessage(_sideChannel, appID, pkgName, actName,
                        501, "Icc disabled - Server Listener not set", params.requestId,
                        true);
                return true;
            }

            // The client certificate is required so onServerConnected can later compare it with
            // what the connecting peer presents.
            if (params.clientCert == null) {
                ICCCoreProtocolHelpers.sendRemoteIccErrorMessage(_sideChannel, appID, pkgName, actName,
                        400, "missing parameters", params.requestId, true);
                return true;
            }

            // A missing ServiceListener throws here. onSideChannelData catches the Throwable and
            // only logs it, so the peer gets no CON_RESP.
            if (_serviceListener == null) {
                throw new RuntimeException("ServiceListener has not been set.");
            }
            // A new server-side connection is keyed by package name; setReplyData records appID,
            // package and activity so sendRemoteIccErrorMessage can reach the peer later.
            if (connection == null) {
                GTLog.DBGPRINTF(16, TAG, "processConReq: storing against pkg " + pkgName + "\n");
                connection = createAndAddConnection(pkgName, false);
                connection.setReplyData(appID, pkgName, actName);
            }

            // keep the client cert so that it can be compared once the peer connects
            connection.clientCert = params.clientCert;

            GTLog.DBGPRINTF(16, TAG, "processConReq: getting information" + "\n");

            // The listener fills in this side's certificate and enterprise user number; a false
            // return is sent back as error 500.
            ByteArrayBuffer serverCert = new ByteArrayBuffer(1024);
            GTInteger serverEUN = new GTInteger(0);
            if (_serviceListener.onReceivedConnectionRequest(appID, serverCert, null, null, serverEUN)) {
                connection.serverCert = serverCert.toByteArray();
            } else {
                sendRemoteIccErrorMessage(connection, 500,
                        "processConReq: problem setting up service", params.requestId);
                return true;
            }

            // The match is decided only when the peer sent its enterprise user number; otherwise
            // enterpriseUserMatch stays false.
            if (params.enterpriseUserNumber != null) {
                // compares received EUN to the local serverEUN
                enterpriseUserMatch = isEnterpriseMatch(serverEUN.getValue(), params.enterpriseUserNumber);
                connection.setEnterpriseUserMatch(enterpriseUserMatch);
            }

            // A connection reused from a back connect may already have a socket; only an
            // unconnected one gets a new server, and a failure is sent back as 500.
            if (!connection.isSocketConnected()) {
                GTLog.DBGPRINTF(16, TAG, "processConReq: connection exists but is not connected" + "\n");

                if (!connection.createServer()) {
                    sendRemoteIccErrorMessage(connection, 500,
                            "processConReq: createServer FAILED", params.requestId);
                    return true;
                } else {
                    GTLog.DBGPRINTF(16, TAG, "processConReq: server creation SUCCESS" + "\n");
                }
            }

            responseAnnotations.put("serverCert", connection.serverCert);

            // These should never return zero if called after server connect
            int port = connection.getPort();
            if (port == 0) {
                GTLog.DBGPRINTF(12, TAG, "processConReq: port is 0 isClient=" + connection.isThisTheClient()
                        + " isConnected=" + connection.isSocketConnected() + "\n");
            }
            responseAnnotations.put("port", port);
        }

        // Auth delegation can run in the same CON_REQ as the connect part above and adds its
        // fields to the same response map.
        if ((params.authorize != null) && params.authorize.booleanValue()) {
            GTLog.DBGPRINTF(16, TAG, "processConReq: in auth delegation check" + "\n");

            // A request from the current delegate's own package is not answered here; the false
            // return makes the caller process the message as FRONT.
            if ((_currentAuthDelegateBundleId != null) && _currentAuthDelegateBundleId.startsWith(pkgName)) {
                GTLog.DBGPRINTF(12, TAG, "processConReq: current AuthDelegate set to "
                        + _currentAuthDelegateBundleId + " conreq sent from" + pkgName + "\n");
                return false;
            }

            // The peer's DH public key is required; without it the auth request is refused with
            // 400.
            if (params.serverPublic == null) {
                ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, appID, pkgName, actName,
                        400, "missing parameters", true);
                return true;
            }

            // Auth requests need a provisioned container; the 504 is sent as a CON_RESP with the
            // auth flag set, not as an ERROR.
            if (!containerState.isProvisioned()) {
                GTLog.DBGPRINTF(13, TAG, "processConReq: Auth req received but not provisioned. " + "\n");
                String message = getMessageForErrorCode(504);
                ICCCoreProtocolHelpers.sendErrorMessageByKey(_sideChannel, appID, pkgName, actName, version,
                        504, message, params.requestId, IccCommand.CON_RESP,
                        true);
                return true;
            }

            // The listener fills in the auth key, this side's enterprise user number, a migrated
            // number (starting at -1) and a migration enrol address. A false return is sent back
            // as 403.
            if (_authDelegServerListener != null) {
                ByteArrayBuffer authKeyOrPackage = new ByteArrayBuffer(1024);
                GTInteger serverEUN = new GTInteger(0);
                GTInteger migratedEUN = new GTInteger(-1);
                StringBuilder migrationEnrolAddress = new StringBuilder();
                boolean isValidAuthReq = _authDelegServerListener.onReceiveAuthRequest(pkgName, authKeyOrPackage,
                        serverEUN, migratedEUN, migrationEnrolAddress);

                if (!isValidAuthReq) {
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, appID, pkgName, actName,
                            403, "forbidden", true);
                    GTLog.DBGPRINTF(12, TAG, "processConReq: " + appID + " is forbidden.\n");
                    return true;
                }

                // The loose match accepts any of three comparisons; the strict match needs the
                // direct one. With serverEUN 7, peer EUN 9 and migratedFrom 7, the loose match is
                // true through the third test and the strict match is false.
                if (params.enterpriseUserNumber != null) {
                    Integer authServerEUN = isEnterpriseMatch(serverEUN.getValue(), params.enterpriseUserNumber)
                            || isEnterpriseMatch(migratedEUN.getValue(), params.enterpriseUserNumber)
                            || isEnterpriseMatch(serverEUN.getValue(), params.migratedFrom) ? Integer
                            .valueOf(params.enterpriseUserNumber) : null;
                    Integer authServerTrueEUN = isEnterpriseMatch(serverEUN.getValue(), params.enterpriseUserNumber) ? Integer
                            .valueOf(params.enterpriseUserNumber) : null;
                    enterpriseUserMatch = authServerEUN != null;
                    strictEnterpriseUserMatch = authServerTrueEUN != null;
                    GTLog.DBGPRINTF(16, TAG, "processConReq() migration enterpriseUserMatch: "
                            + enterpriseUserMatch + "\n");
                    GTLog.DBGPRINTF(16, TAG, "processConReq() migration strictEnterpriseUserMatch: "
                            + strictEnterpriseUserMatch + "\n");
                    GTLog.DBGPRINTF(16, TAG, "processConReq() migration migrationEnrolAddress: "
                            + migrationEnrolAddress.toString() + "\n");
                }

                byte[] authKey = authKeyOrPackage.toByteArray();

                GTContainerCrypto container = new GTContainerCrypto();
                // The container already stored for this appID is moved to the backup map before it
                // is replaced, so a CON_RESP built against the old public key can still be
                // decrypted.
                GTContainerCrypto oldContainer = _dhContainerStore.get(appID);
                if (oldContainer != null) {
                    IccManager.getInstance().getDHStoreBackup().put(appID, oldContainer);
                }

                _dhContainerStore.put(appID, container);
                // This side's public key goes back as "clientPublic"; with the derived key, the
                // peer can decrypt the package.
                byte[] serverPublic = container.getPublicKey();

                try {
                    container.setRemotePublicKey(params.serverPublic);
                } catch (Exception e) {
                    GTLog.DBGPRINTF(12, TAG, "processConReq(): " + e.getMessage() + "\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, appID, pkgName, actName,
                            500, e.getMessage(), true);
                    return true;
                }

                byte[] derivedKey = container.getDerivedKey();

                // The auth key is Base64 encoded with DEFAULT flags and placed as the string value
                // "authKey" in a JSON object, which is then encrypted with the derived key.
                byte[] authKeyBase64 = Base64.encode(authKey, Base64.DEFAULT);
                String authKeyEncoded = new String(authKeyBase64);

                String jsonDocument;
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("authKey", authKeyEncoded);
                    jsonDocument = jsonObj.toString();
                } catch (JSONException e) {
                    GTLog.DBGPRINTF(12, TAG, "processConReq(): JSON exception: " + e.getMessage() + "\n");
                    ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, appID, pkgName, actName,
                            500, "failed to create package", true);
                    return true;
                }

                byte[] securePackage = container.encryptDataUsingDerivedKey(jsonDocument.getBytes(), derivedKey);

                // The public key, the encrypted package, the auth match flag, the local feature
                // set and the migration enrol address (empty when the listener left it empty) go
                // into the CON_RESP.
                responseAnnotations.put("clientPublic", serverPublic);
                responseAnnotations.put("securePackage", securePackage);
                responseAnnotations.put("authEnterpriseUserMatch", enterpriseUserMatch);
                responseAnnotations.put("featureSet", featureSetBridge.getFeatureSet());
                responseAnnotations.put("enrolAddress",
                        migrationEnrolAddress.toString());
            } else {
                ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, appID, pkgName, actName,
                        503, "Auth delegation currently unavailable", true);
            }
        }

        // Both match flags are always sent, and stay false when the peer sent no enterprise user
        // number.
        responseAnnotations.put("enterpriseUserMatch", enterpriseUserMatch);
        responseAnnotations.put("strictEnterpriseUserMatch",
                strictEnterpriseUserMatch);
        // The receiver layout depends on the protocol version: V1 puts the activity in the third
        // slot, V2 in the fourth, and any other valid version in the fourth together with the
        // version.
        IccAppInfo receiverInfo = null;
        if (version == IccVersion.V1) {
            receiverInfo = new IccAppInfo(true, pkgName, actName, null, null, appID);
        } else if (version == IccVersion.V2) {
            receiverInfo = new IccAppInfo(true, pkgName, null, actName, null, appID);
        } else if (IccProtocol.isValidIccProtocolVersion(version)) {
            receiverInfo = new IccAppInfo(true, pkgName, null, actName, version, appID);
        }

        // The peer's request ID is echoed so it can pair this CON_RESP with its CON_REQ.
        final Object annotationReqId = annotations.get("requestId");
        responseAnnotations.put("requestId", (String) annotationReqId);
        _sideChannel.sendSideChannelData(appID, receiverInfo, "sc2",
                version, IccCommand.CON_RESP, responseAnnotations);
        GTLog.DBGPRINTF(16, TAG, "processConReq() OUT )))))))))))))))))))))))))))))" + "\n");
        return true;
    }

    /**
     * Client side of CON_REQ. An error code is sent to the auth listener or the connection-error
     * path; otherwise the response is treated as a connect answer, an auth answer or both, based
     * on which fields are present.
     */
    private void processConResp(String appID, String pkgName, String activityName,
            Map<String, Object> annotations, final IccVersion version) {
        GTLog.DBGPRINTF(16, TAG, "processConResp(" + appID + ")" + "\n");

        CONRESP_Parameters params = CONRESP_Parameters.getInstance(annotations);

        if (params.code != null) {
            GTLog.DBGPRINTF(12, TAG, "processConResp(): error received:" + params.code + " : " + params.message
                    + "\n");

            // An auth error returns the manager to state 0 when no queued intents remain, then
            // goes to onAuthDelegationError.
            if (params.authError && (_authDelegClientListener != null)) {
                if (_iccRequestQueue.isIccRequestQueueEmpty()) {
                    setIccManagerState(0);
                }
                _authDelegClientListener.onAuthDelegationError(pkgName, params.code);
            } else {
                // For the container-state codes 504, 509 and 510, queued requests for this package
                // are dropped, because they cannot succeed until the peer's container changes.
                if ((params.code == 504)
                        || (params.code == 509)
                        || (params.code == 510)) {
                    removeRequestFromQueue(pkgName);
                }
                onReceivedConRespConnectionError(appID, params.code, params.message, params.requestId);
            }
            return;
        } else {
            // An auth answer needs clientPublic and securePackage; a connect answer needs
            // serverCert and port. One response can be both, and one that is neither is ignored.
            if ((params.clientPublic != null) && (params.securePackage != null)) {
                GTLog.DBGPRINTF(16, TAG, "processConResp(" + appID + ") auth request" + "\n");
                params.isAuth = true;
            }
            if ((params.serverCert != null) && (params.port != null)) {
                GTLog.DBGPRINTF(16, TAG, "processConResp(" + appID + ") connection request" + "\n");
                params.isConnect = true;
            }
            if (!params.isAuth && !params.isConnect) {
                GTLog.DBGPRINTF(12, TAG, "processConResp(" + appID + ") ERROR: neither auth or connection!"
                        + "\n");
                return;
            }
            if (params.isAuth && params.featureSet != null) {
                featureSetBridge.onFeatureSetReceived(params.featureSet);
            }
        }

        if (params.isConnect) {
            GTLog.DBGPRINTF(16, TAG, "processConResp(): port=" + params.port + "\n");

            // Only an explicit false stops the connection; a missing flag lets it go ahead.
            if (params.enterpriseUserMatch != null && !params.enterpriseUserMatch) {
                GTLog.DBGPRINTF(16, TAG, "processConResp(): enterprise user does not match" + "\n");

                sendLocalIccErrorMessage(true, appID, "Enterprise user number does not match",
                        GTServicesException.Code.SERVICES_ENTERPRISE_USER_NOT_MATCH);

                removeConnection(appID);
                return;
            } else {
                IccConnection connection = connectionForAppOrPackage(appID, pkgName);
                if (connection == null) {
                    // The raw requestId annotation is the fallback when the parsed parameters
                    // carry none.
                    String requestId = (String) annotations.get("requestId");
                    if (params.requestId != null) {
                        requestId = params.requestId;
                    }
                    onReceivedConRespConnectionError(appID, 500,
                            "missing connection object", requestId);
                    return;
                }

                connection.setEnterpriseUserMatch(params.enterpriseUserMatch);

                // The port must be present and positive before connect is attempted.
                if ((params.port == null) || (params.port <= 0)) {
                    onReceivedConRespConnectionError(appID, 500,
                            "connect requested but no port received", params.requestId);
                    return;
                }

                GTLog.DBGPRINTF(16, TAG, "processConResp(): connect to port " + params.port + "\n");
                if (!connection.connect(params.port)) {
                    onReceivedConRespConnectionError(appID, 500,
                            "connecting to server failed 2", params.requestId);
                    return;
                }

                GTLog.DBGPRINTF(16, TAG, "processConResp(): Successfully triggered connection process." + "\n");

                // The server certificate is stored here so onClientConnected can compare it with
                // the one the server presents.
                connection.serverCert = params.serverCert;
            }
        }

        if (params.isAuth) {
            final boolean isMigrationResponse = isMigrationResponse(params, appID);
            GTLog.DBGPRINTF(14, TAG, "processConResp(): migration response: " + isMigrationResponse);

            // A migration response expects an enterprise mismatch, so the check below is skipped
            // for it.
            boolean enterpriseUserCanMatch = isMigrationResponse;

            // When the auth answer reports an explicit mismatch, the client listener can defer. It
            // writes a status into the GTInteger: 0 lets processing go on, any other value rejects
            // with code 4. Without a listener the status stays 0.
            if(!enterpriseUserCanMatch && Boolean.FALSE.equals(params.authEnterpriseUserMatch)) {
                int deferred = 0;
                if (_authDelegClientListener != null) {
                    final GTInteger enterpriseUserMatchStatus = new GTInteger(0);
                    _authDelegClientListener.onReadyToSendAuthDelegationRequest(enterpriseUserMatchStatus, null);
                    deferred = enterpriseUserMatchStatus.getValue();
                }

                if (deferred != 0) {
                    GTLog.DBGPRINTF(14, TAG, "processConResp() - Enterprise user does not match for auth" + "\n");

                    if (_authDelegClientListener != null) {
                        _authDelegClientListener.onAuthDelegationResponse(null, appID, false,
                                ICC_ERROR_ENTERPRISE_USER_NOT_MATCH, null);
                    } else {
                        GTLog.DBGPRINTF(16, TAG, "processConResp(): No auth delegate registered." + "\n");
                    }
                    return;
                } else {
                    GTLog.DBGPRINTF(14, TAG, "processConResp() - deferring enterprise user number match\n");
                }
            }

            if ((params.clientPublic != null) && (params.securePackage != null)) {
                // extract auth key from securePackage and call back to service
                // or activity
                if (_authDelegClientListener != null) {
                    // The client's DH container is looked up by appID; without it nothing is
                    // reported and the method just returns.
                    GTContainerCrypto container = _dhContainerStore.get(appID);
                    if (container == null) {
                        GTLog.DBGPRINTF(12, TAG, "processConResp() - no DH container" + "\n");
                        return;
                    }

                    byte[] authKey = ICCCoreProtocolHelpers.extractAuthKey(container, params.clientPublic,
                            params.securePackage);
                    // If the current container cannot open the package, the backup container is
                    // tried next, since the peer may have answered an earlier key.
                    if (authKey == null) {
                        GTLog.DBGPRINTF(16, TAG, "processConResp() - Try using backup dh container" + "\n");

                        // Before returning error, try to decrypt the data
                        // with the backup key
                        container = _dhContainerStoreBackup.get(appID);
                        if (container == null) {
                            GTLog.DBGPRINTF(12, TAG, "processConResp() - no backup DH container. Cannot decrypt secure package! "
                                    + "\n");
                            return;
                        }

                        authKey = ICCCoreProtocolHelpers.extractAuthKey(container, params.clientPublic,
                                params.securePackage);
                    }

                    if (authKey == null) {
                        GTLog.DBGPRINTF(12, TAG, "processConResp(): Failed to extract auth key" + "\n");
                        _authDelegClientListener.onAuthDelegationResponse(null, appID, false, -1,
                                "Failed to extract Auth Key");
                    } else {
                        GTLog.DBGPRINTF(16, TAG, "processConResp(): Extracted auth key successfully" + "\n");

                        // Services-capable versions use the package name before the service-class
                        // marker. A migration response goes to tryMigrate. Otherwise the result is
                        // reported and the connection removed under the package name, or under the
                        // registered delegate ID when the two are equal, which is the same string.
                        if (IccProtocol.doesIccVersionSupportServices(version)) {
                            String packageName = appID.substring(0,
                                    appID.indexOf("com.solmetro.gd.service.GDIccService") - 1);
                            if (isMigrationResponse) {
                                tryMigrate(appID, authKey, params.migrationEnrolAddress);
                            } else {
                                if (null == _currentAuthDelegateBundleId
                                        || !_currentAuthDelegateBundleId.equals(packageName)) {
                                    _authDelegClientListener.onAuthDelegationResponse(authKey, packageName, true,
                                            0, null);
                                    // close auth conn
                                    removeConnection(packageName);
                                } else {
                                    _authDelegClientListener.onAuthDelegationResponse(authKey,
                                            _currentAuthDelegateBundleId, true, 0, null);
                                    // close auth conn
                                    removeConnection(_currentAuthDelegateBundleId);
                                }
                            }
                        } else {
                            // Older protocol versions report and close under the full appID.
                            _authDelegClientListener.onAuthDelegationResponse(authKey, appID, true,
                                    0, null);
                            // close auth conn
                            removeConnection(appID);
                        }
                    }
                } else {
                    GTLog.DBGPRINTF(16, TAG, "processConResp(): No auth delegate registered." + "\n");
                }
            } else {
                if (_authDelegClientListener != null) {
                    GTLog.DBGPRINTF(12, TAG, "processConResp() - " + appID + " failed with code:" + params.code);
                    _authDelegClientListener.onAuthDelegationResponse(null, appID, false, params.code, null);
                }
            }
        }
    }

    /**
     * Server side of certificate signing. It follows processActReq: it stores a DH container under
     * the package, checks the local address, and hands the CSR fields to the CSR server listener.
     * Refusals go through the activation error helper with its CSR flag set.
     */
    private void processCsrReq(final String appID, final String pkgName, final String activityName,
            final Map<String, Object> annotations, final IccVersion version) {
        GTLog.DBGPRINTF(16, TAG, "processCsrReq(" + appID + ") IN" + "\n");
        IccSession session = IccSessionRegistrar.getInstance().find(pkgName);
        if (null == session) {
            GTLog.DBGPRINTF(16, TAG, "processCSRReq: creating a session against " + pkgName + "\n");
            try {
                IccSessionRegistrar.getInstance().add(pkgName, new IccSession(appID, version));
            } catch (IccSessionRegistrar.SessionAlreadyExists e) {
            }
        }

        final Object annotationServerPublic = annotations.get("serverPublic");
        final byte[] serverPublic = annotationServerPublic instanceof byte[] ? (byte[]) annotationServerPublic : null;

        final Object annotationReqId = annotations.get("requestId");
        final String reqId = annotationReqId instanceof String ? (String) annotationReqId : null;

        final Object annotationAppID = annotations.get("appID");
        final String appIDStr = annotationAppID instanceof String ? (String) annotationAppID : null;

        final Object annotationAppName = annotations.get("appName");
        final String appName = annotationAppName instanceof String ? (String) annotationAppName : null;

        final Object annotationAppVersion = annotations.get("appVersion");
        final String appVersion = annotationAppVersion instanceof String ? (String) annotationAppVersion : null;

        final Object annotationAppLocalAddress = annotations.get("appLocalAddress");
        final String appLocalAddress = annotationAppLocalAddress instanceof String ? (String) annotationAppLocalAddress
                : null;

        final Object annotationCsrToken = annotations.get("csrtoken");
        final String csrToken = annotationCsrToken instanceof String ? (String) annotationCsrToken : null;

        final Object annotationReqCsr = annotations.get("reqcsr");
        final String reqCsr = annotationReqCsr instanceof String ? (String) annotationReqCsr : null;

        final Object annotationUpn = annotations.get("upn");
        final String upn = annotationUpn instanceof String ? (String) annotationUpn : null;

        // Without the peer public key no package can be encrypted for the reply, so the request is
        // refused with 400.
        if (serverPublic == null) {
            GTLog.DBGPRINTF(12, TAG, "processCSRReq(): serverPublic key is not set" + "\n");
            ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, appID, pkgName, activityName,
                    400, "missing parameters", true);
            return;
        }

        GTContainerCrypto container = new GTContainerCrypto();
        _dhContainerStore.put(pkgName, container);

        try {
            container.setRemotePublicKey(serverPublic);
        } catch (Exception e) {
            GTLog.DBGPRINTF(12, TAG, "processCSRReq(): " + e.getMessage() + "\n");
            ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(_sideChannel, appID, pkgName, activityName,
                    500, e.getMessage(), true);
            return;
        }
        
        // The same address rule as activation: the first comma-separated entry starting with
        // pkgName. No match leads to a 507 CSR_RESP with no certificate.
        String addressMatch = null;
        String[] addresses = appLocalAddress.split(",");
        for (String address : addresses) {
            if (address.startsWith(pkgName)) {
                addressMatch = address;
                break;
            }
        }

        if (addressMatch == null || addressMatch.length() == 0) {
            GTLog.DBGPRINTF(
                    12,
                    TAG,
                    "processCSRReq(): Address ["
                            + appLocalAddress
                            + "] does not match with the package name ["
                            + pkgName
                            + "]. This is because the Application Native Identifier for the requesting application set in Catalogue/GC does not match actual Package Name, Ensure these match\n");

            try {
                sendCSRResponse(pkgName, 507, null);
            } catch (GTServicesException e) {
            }
            return;
        }

        if (_csrServerListener != null) {
            GTLog.DBGPRINTF(16, TAG, "processCSRReq() Invoking onReceiveCertificateSigningRequest.\n");
            final boolean accepted = _csrServerListener.onReceiveCertificateSigningRequest(pkgName, appIDStr,
                    appName, appVersion, addressMatch, reqCsr, upn, csrToken);
            if (!accepted) {
                ICCCoreProtocolHelpers.sendRemoteActErrorMessage(_sideChannel, appID, pkgName, activityName,
                        403, "forbidden", true, true);
                GTLog.DBGPRINTF(12, TAG, "processCSRReq: " + appID + " is forbidden.\n");
                return;
            }
        } else {
            GTLog.DBGPRINTF(12, TAG, "processCSRReq(): Act delegation currently unavailable" + "\n");
            ICCCoreProtocolHelpers.sendRemoteActErrorMessage(_sideChannel, appID, pkgName, activityName,
                    503, "Act delegation currently unavailable", true, true);
        }

        GTLog.DBGPRINTF(16, TAG, "processCSRReq() OUT )))))))))))))))))))))))))))))" + "\n");
    }

    /**
     * Client side of certificate signing. Unlike processActResp, it passes the received error code
     * on, and uses 500 for its own failures. Every path removes the connection for appID.
     */
    private void processCsrResp(String appID, String pkgName, String activityName,
            Map<String, Object> annotations, final IccVersion version) {
        GTLog.DBGPRINTF(16, TAG, "processCSRResp(" + appID + ")" + "\n");

        if (annotations.containsKey("code")) {
            final Object annotationCode = annotations.get("code");
            final Integer code = annotationCode instanceof Integer ? (Integer) annotationCode : null;

            final Object annotationMessage = annotations.get("message");
            final String message = annotationMessage instanceof String ? (String) annotationMessage : null;

            final Object annotationAuthError = annotations.get("authError");
            final boolean isAuthError = annotationAuthError instanceof Boolean ? (Boolean) annotationAuthError
                    : false;

            GTLog.DBGPRINTF(12, TAG, "processCsrResp(): error received:" + code + " : " + message + "\n");

            _csrClientListener.onCSRResponse(code, null, appID, pkgName, false);

            removeConnection(appID);
            return;
        }

        final Object annotationClientPublic = annotations.get("clientPublic");
        final byte[] clientPublic = annotationClientPublic instanceof byte[] ? (byte[]) annotationClientPublic
                : null;

        final Object annotationSecurePackage = annotations.get("securePackage");
        final byte[] securePackage = annotationSecurePackage instanceof byte[] ? (byte[]) annotationSecurePackage
                : null;

        if (clientPublic == null || securePackage == null) {
            GTLog.DBGPRINTF(12, TAG, "processCSRResp(" + appID + ") invalid response" + "\n");

            _csrClientListener.onCSRResponse(500, null, appID, pkgName, false);

            removeConnection(appID);
            return;
        }

        // V2 peers key the DH container by package and activity name, all others by appID
        GTContainerCrypto container = version == IccVersion.V2
                ? _dhContainerStore.get(pkgName + "." + activityName) : _dhContainerStore.get(appID);

        if (container == null) {
            GTLog.DBGPRINTF(12, TAG, "processCSRResp(" + appID + ") no DH container" + "\n");

            _csrClientListener.onCSRResponse(500, null, appID, pkgName, false);

            removeConnection(appID);
            return;
        }

        try {
            container.setRemotePublicKey(clientPublic);
        } catch (Exception e) {
            GTLog.DBGPRINTF(12, TAG, "processCSRResp(" + appID + ") DH Container failed with exception: "
                    + e.getMessage());

            _csrClientListener.onCSRResponse(500, null, appID, pkgName, false);

            removeConnection(appID);
            return;
        }

        byte[] derivedKey = container.getDerivedKey();
        byte[] csr = container.decryptDataUsingDerivedKey(securePackage, derivedKey);
        if (csr == null) {
            GTLog.DBGPRINTF(12, TAG, "processCSRResp(" + appID + ") failed to decrypt secure package" + "\n");

            _csrClientListener.onCSRResponse(500, null, appID, pkgName, false);

            removeConnection(appID);
            return;
        }

        // The decrypted JSON must carry code and certificate; a missing field is reported as 500
        // with no certificate.
        String decryptedCsr = new String(csr);
        try {
            JSONObject jsonObject = new JSONObject(decryptedCsr);
            int code = jsonObject.getInt("code");
            String certificate = jsonObject.getString("certificate");

            _csrClientListener.onCSRResponse(code, certificate, appID, pkgName, true);
        } catch (JSONException e) {
            GTLog.DBGPRINTF(12, TAG, "extractAuthKey(): exception extracting CSR: " + e.getMessage() + "\n");

            _csrClientListener.onCSRResponse(500, null, appID, pkgName, false);

        }

        removeConnection(appID);
    }

    /**
     * Turns a peer ERROR into a connection error. Codes 504, 509 and 510 drop queued requests for
     * the package and become SERVICES_NOT_ALLOWED. Codes 500, 501 and 503 become SERVICES_GENERAL.
     * Any other code, such as 404, is passed on with its own message. Without a code nothing
     * happens.
     */
    private void processErrorResponse(String appID, String pkgName, Map<String, Object> annotations) {
        GTLog.DBGPRINTF(16, TAG, "processErrorResponse(" + appID + ")" + "\n");

        CONRESP_Parameters params = CONRESP_Parameters.getInstance(annotations);

        if (params.code != null) {
            GTLog.DBGPRINTF(12, TAG, "processErrorResponse(): error received:" + params.code + " : "
                    + params.message + "\n");

            int code;
            String message;
            if ((params.code == 504)
                    || (params.code == 509)
                    || (params.code == 510)) {
                removeRequestFromQueue(pkgName);
                GTServicesException.Code genericErrorCode = GTServicesException.Code.SERVICES_NOT_ALLOWED;
                code = genericErrorCode.errValue();
                message = genericErrorCode.getMsg();
            } else if ((params.code == 500)
                    || (params.code == 501)
                    || (params.code == 503)) {
                GTServicesException.Code genericErrorCode = GTServicesException.Code.SERVICES_GENERAL;
                code = genericErrorCode.errValue();
                message = genericErrorCode.getMsg();
            } else {
                code = params.code;
                message = params.message;
            }

            onReceivedConRespConnectionError(appID, code, message, params.requestId);
            return;
        }
    }

    /**
     * Ignores unknown protocol versions. Otherwise it builds FrontParams from the sender's pending
     * intent and the screen chosen for the command, then asks AppControl to come to the
     * foreground.
     */
    private void processFront(final IccSenderData response) {
        if (!IccProtocol.isValidIccProtocolVersion(response.getVersion())) {
            GTLog.DBGPRINTF(12, TAG, "processFront unknown version not executing FRONT\n");
            // Not triggering front if the intent is not valid
            return;
        }

        final FrontParams frontParam = new FrontParams(response.getVersion(),
                response.getPendingIntentToStart(), "ICC_CustomActivityClass_Key",
                IccProtocol.getScreenToDisplayForFrontRequest(response.getCommand(), response.getAnnotations()),
                response.getSenderAppPkg());
        _appControl.becomeForeground(frontParam);
    }

    
    /**
     * All reauth checks happen in ReauthRequestToHandle, which gets this manager and the current
     * delegate ID so it can use the listeners and reply.
     */
    private boolean processReauthReq(final String appID, final String pkgName, final String activityName,
            final Map<String, Object> annotations, final IccVersion version) {
    	GTLog.DBGPRINTF(16, TAG, "processReauthReq(" + appID + ") IN (((((((((((((((((((((" + "\n");
    	
    	ReauthRequestToHandle req = new ReauthRequestToHandle(this, annotations);
        return req.process(appID, pkgName, activityName, version, _currentAuthDelegateBundleId);
    }
    
    private void processReauthResp(String appID, Map<String, Object> annotations, final IccVersion version) {
    	ReauthResponseToHandle req = new ReauthResponseToHandle(this, appID, annotations);
        req.process(_currentAuthDelegateBundleId, version);
    }
    
    /**
     * Handles a peer's request to connect back without a full CON_REQ. It always rebuilds the
     * client connection. It returns false when no port arrives, the certificates differ, or
     * connect fails, and onSideChannelData then forces a CON_REQ. A container-state error returns
     * true after sending ERROR.
     */
    private boolean processStreamPush(String appID, String pkgName, String activityName,
            final IccVersion version, final Map<String, Object> annotations, AppContainerState containerState) {
        GTLog.DBGPRINTF(16, TAG, "processStreamPush() application=" + pkgName + "\n");

        IccConnection connection = connectionForAppOrPackage(appID, pkgName);

        if (containerState == null) {
            containerState = new AppContainerState();
            GTLog.DBGPRINTF(13, TAG, "processStreamPush() - containerState is null" + "\n");
        }

        // Any non-zero container state error is sent as ERROR with no request ID; true is returned
        // so the caller does not force a CON_REQ.
        int errorCode = IccManager.getErrorForContainerState(containerState);
        if (errorCode > 0) {
            final String errorMsg = getMessageForErrorCode(errorCode);
            ICCCoreProtocolHelpers.sendErrorMessageByKey(_sideChannel, appID, pkgName, activityName, version,
                    errorCode, errorMsg, null, IccCommand.ERROR, false);
            return true;
        }

        // An existing connection is always dropped, so the peer's new port and certificates
        // replace any old socket.
        if (connection != null) {
            GTLog.DBGPRINTF(13, TAG, "processStreamPush() connection exists, assume other end knows best and recreate" + "\n");
            removeConnection(appID);
        }
        GTLog.DBGPRINTF(16, TAG, "processStreamPush(): connection is null" + "\n");
        connection = createAndAddConnection(pkgName, true);

        // get cached values for certificates and enterprise user number
        Boolean enterpriseValue = enterpriseMatchCache.get(pkgName);
        // The cached enterprise match from the last close is reused; a peer never seen before
        // starts as false.
        connection.setEnterpriseUserMatch(enterpriseValue != null ? enterpriseValue : false);
        ByteArrayBuffer clientCert = new ByteArrayBuffer(1024);
        // The listener fills in this side's client certificate, which is stored on the connection
        // and compared with the copy the peer sent.
        _serviceClientListener.onReadyToConnect(pkgName, clientCert, null, null, null);
        connection.clientCert = clientCert.toByteArray();

        // process STREAM_PUSH message and set port, cert on
        // this new connection
        byte[] messageClientCert = null;
        Integer port = null;
        // Wrongly typed values are treated as missing; serverCert is stored only when it is a byte
        // array.
        for (Map.Entry<String, Object> entry : annotations.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();

            if ("clientCert".equals(key)) {
                messageClientCert = value instanceof byte[] ? (byte[]) value : null;
            } else if ("port".equals(key)) {
                port = value instanceof Integer ? (Integer) value : null;
            } else if ("serverCert".equals(key) && value instanceof byte[]) {
                connection.serverCert = (byte[]) value;
            }
        }
        // No port means nothing to connect to; the error goes to the peer and false triggers a
        // forced CON_REQ.
        if (port == null) {
            sendStreamPushErrorMessage(connection, "no port received", null);
            return false;
        }

        GTLog.DBGPRINTF(16, TAG, "processStreamPush(): comparing certificates" + "\n");
        // The certificate echoed by the peer must equal the one this side just got from its
        // listener; a missing copy also fails.
        if (!certificatesMatch(clientCert.toByteArray(), messageClientCert)) {
            GTLog.DBGPRINTF(13, TAG, "certificates do not match or not present - rejecting" + "\n");
            return false;
        }

        if (connection.connect(port)) {
            GTLog.DBGPRINTF(16, TAG, "processStreamPush(): connect to server SUCCESS" + "\n");
            // The reply data is set to the package name in all three fields, because a STREAM_PUSH
            // brings no separate activity.
            connection.setReplyData(pkgName, pkgName, pkgName);
        } else {
            sendStreamPushErrorMessage(connection, "connecting to server failed 1", null);
            return false;
        }
        return true;
    }

    /**
     * Removes every registry key mapped to the connection, including aliases, by value, and closes
     * the connection. The DH container is removed under the exact string given, whether or not a
     * connection was found.
     */
    public static void removeConnection(String application) {
        GTLog.DBGPRINTF(16, TAG, "+ removeConnection(" + application + ")\n");
        IccConnection connection = connectionForApp(application);
        if (connection != null) {
            Collection<IccConnection> connections = IccConnectionRegistrar.getInstance().values();
            connections.removeAll(Collections.singleton(connection));
            connection.close();
        }
        _dhContainerStore.remove(application);
        GTLog.DBGPRINTF(16, TAG, "- removeConnection(" + application + ") removed="
                + (connection == null ? "no" : "yes") + "\n");
    }

    /**
     * Matches by substring in either direction: with appID "p.q", a queued entry for "p.q.Act" is
     * removed, and so is one for "p".
     */
    private synchronized void removeRequestFromQueue(final String appID) {
    	Iterator<IccRequestObject> itr = pendingRequests.iterator();
    	while (itr.hasNext()) {
    		IccRequestObject req = itr.next();
            if (req.appID.contains(appID) || appID.contains(req.appID)) {
                itr.remove();
            }
        }
    }

    /**
     * Builds the request JSON from the payload bundle entry and posts an IccJsonMessageSendTask to
     * the service thread. A JSON failure becomes SERVICES_INVALID_PARAMS; a posting failure resets
     * the state to 0 and becomes SERVICES_GENERAL.
     */
    private void sendIccRequest(final String appID, final String reqID, final String serviceID, final String version,
            final String method, final Bundle params, String attachments[], final IccConnection connection)
            throws GTServicesException {
        Object payloadObject = params != null ? params.get("GDBundlePayLoad") : null;

        JSONObject jsonObject;
        try {
            jsonObject = IccJsonCommandProcessor.constructICCRequestJson(reqID, serviceID, version, method, payloadObject);
        } catch (JSONException e) {
            GTLog.DBGPRINTF(12, TAG, "sendIccRequest() caught JSON exception" + e.getMessage() + "\n");
            throw new GTServicesException(GTServicesException.Code.SERVICES_INVALID_PARAMS);
        }

        Message message = Message.obtain();
        message.obj = new IccJsonMessageSendTask(connection, jsonObject, attachments);

        try {
            _serviceMessenger.send(message);
        } catch (RemoteException e) {
            setIccManagerState(0);
            GTLog.DBGPRINTF(12, TAG, "sendIccRequest( " + appID + " ) Sending Exception: " + e.toString() + "\n");
            throw new GTServicesException(GTServicesException.Code.SERVICES_GENERAL);
        }
    }

    /**
     * Needs the service bundle ID, peer package and peer activity that setReplyData recorded; if
     * any is missing, the error is only logged.
     */
    private void sendRemoteIccErrorMessage(IccConnection connection, int code, String message,
            final String reqId) {
        GTLog.DBGPRINTF(12, TAG, "+ sendRemoteIccErrorMessage code=" + code + " message=" + message + "\n");

        final String bundleId = connection.getServiceBundleId();
        final String pkgName = connection.getPeerPkg();
        final String actName = connection.getPeerAct();

        if ((bundleId != null) && (pkgName != null) && (actName != null)) {
            ICCCoreProtocolHelpers.sendRemoteErrorMessage(_sideChannel, bundleId, pkgName, actName, code, message,
                    reqId, false, true, false, false);
        } else {
            GTLog.DBGPRINTF(12, TAG, "sendRemoteIccErrorMessage unable to send error as target data not set"
                    + "\n");
        }

        GTLog.DBGPRINTF(12, TAG, "- sendRemoteIccErrorMessage\n");
    }

    /**
     * Sends over a connection that is expected to be connected: from sendTo_intraDevice when the
     * socket is up, and from QueueProcessor. A failed bring-to-front only records the request in
     * _pendingFrontRequest, and the request is sent anyway.
     */
    private String sendRequestTo(final String appID, final String requestID, final String serviceID, final String version,
            final String method, final Bundle params, String attachments[], final ForegroundOption inForeground)
            throws GTServicesException {
        final IccConnection currentConnection = connectionForApp(appID);
        if (currentConnection == null) {
            GTLog.DBGPRINTF(12, TAG, "sendRequestTo no connection for " + appID + "\n");
            throw new GTServicesException(GTServicesException.Code.SERVICES_GENERAL);
        }
        if (inForeground == ForegroundOption.PreferPeerInForeground) {
            try {
                bringToFront(appID);
            } catch (GTServicesException e) {
                _pendingFrontRequest.put(requestID, appID);
                GTLog.DBGPRINTF(12, TAG, "sendRequestUsingV2( " + appID + " ) OUT: sending application in background" + "\n"
                        + "\n");
            }
        }
        // Recorded before sending so connection errors and local error messages can quote the ID
        // of the request in flight.
        currentConnection.lastSentRequestID = requestID;
        GTLog.DBGPRINTF(16, TAG, "sendRequestTo() requestID: " + requestID + "\n");
        sendIccRequest(appID, requestID, serviceID, version, method, params, attachments, currentConnection);
        return requestID;
    }

    private void sendStreamPushErrorMessage(IccConnection connection, String message, final String reqId) {
        sendRemoteIccErrorMessage(connection, 500, message, reqId);
    }

    /**
     * Chooses how to reach a same-device peer: send now on a connected socket, or queue the
     * request and start a CON_REQ or a STREAM_PUSH. The request ID is returned in every case.
     */
    @SuppressLint("DefaultLocale")
    private synchronized String sendTo_intraDevice(String applicationName, final String serviceID,
            final String version, final String method, final Bundle params, String attachments[],
            final ForegroundOption inForeground) throws GTServicesException {

        GTLog.DBGPRINTF(16, TAG, "sendTo(" + applicationName + ") IN" + "\n");

        String reqId;
        boolean reconnectRequired;
        boolean skipConReq = false;

        final IccAppInfo appInfo = _sideChannel.canSendSideChannelData(applicationName);

        // handleApplicationNotInstalled throws, so from here on appInfo is non-null and its
        // canonical application name replaces the caller's.
        if (appInfo == null || !appInfo.isAppInstalled()) {
            handleApplicationNotInstalled(applicationName);
        }

        applicationName = appInfo.getApplicationName();

        IccConnection connection = connectionForApp(applicationName);

        // Values cached by onClosing; peerCertificate is required before a STREAM_PUSH can be
        // chosen.
        byte[] peerCertificate = certificateCache.get(applicationName);
        Boolean enterpriseValue = enterpriseMatchCache.get(applicationName);

        // A brand-new connection always goes through CON_REQ (skipConReq true). An unconnected
        // existing one may use STREAM_PUSH. A connected one sends straight away.
        if (connection == null) {
            GTLog.DBGPRINTF(16, TAG, "sendTo(" + applicationName + ") IN connection is null" + "\n");
            connection = createAndAddConnection(applicationName, true);
            connection.setReplyData(applicationName, applicationName, applicationName);
            reconnectRequired = true;
            skipConReq = reconnectRequired;
        } else if (!connection.isSocketConnected()) {
            GTLog.DBGPRINTF(16, TAG, "sendTo(" + applicationName + ") IN connection isSocketConnected = false"
                    + "\n");
            skipConReq = false;
            reconnectRequired = true;
        } else {
            GTLog.DBGPRINTF(16, TAG, "sendTo(" + applicationName + ") IN connection noReconnect" + "\n");
            reconnectRequired = false;
            skipConReq = reconnectRequired;

        }

        GTLog.DBGPRINTF(16, TAG, "sendTo(" + applicationName + ") IN connection reconnectionRequired:" + reconnectRequired
                + "\n");
        // Built from the app name, service ID and counter: a third request to service "svc" of app
        // "app" gets "app_svc_3".
        reqId = String.format("%s_%s_%d", applicationName, serviceID, getNewRequestNumber());

        if (reconnectRequired) {
            GTLog.DBGPRINTF(16, TAG, "sendTo() socket not connected" + "\n");
            // Sanity check so that if called too quickly in succession from
            // application, only one CONREQ is sent
            if (connection.checkAndSetConnectionTimestamp()) {
                // CON_REQ is used unless all of these hold: an existing connection, a cached
                // certificate, a connection that is not closed, and a useStreamPush verdict of
                // true.
                if (skipConReq || (peerCertificate == null) || connection.isClosed() || !useStreamPush(
                        inForeground, connection.getServiceBundleId(), peerCertificate)) {
                    GTLog.DBGPRINTF(16, TAG, "sendTo() con_req" + "\n");

                    connection.lastSentRequestID = reqId;
                    GTLog.DBGPRINTF(16, TAG, "sendTo() lastSentRequestID:(" + connection.lastSentRequestID
                            + "\n");
                    sendConRequest(applicationName, true, false, true, reqId, appInfo);

                } else {
                    GTLog.DBGPRINTF(16, TAG, "sendTo() stream_push" + "\n");
                    // The stream push connects back to this side, so the connection takes the
                    // cached certificate and cached match and is switched to non-client state.
                    connection.clientCert = peerCertificate;
                    connection.setEnterpriseUserMatch((enterpriseValue == null) || !enterpriseValue ? false : true);
                    connection.setClientState(false);
                    sendRequestUsingV2(applicationName, appInfo, true, false, true, null, IccCommand.STREAM_PUSH,
                            reqId);
                }
            } else {
                GTLog.DBGPRINTF(13, TAG, "sendTo() connection attempts too close together" + "\n");
            }
        } else {
            GTLog.DBGPRINTF(16, TAG, "sendTo(" + applicationName + ") OUT" + "\n");
            return sendRequestTo(applicationName, reqId, serviceID, version, method, params, attachments,
                    inForeground);
        }

        // Queued with the foreground option as an ordinal; QueueProcessor sends it once
        // onClientConnected or onServerConnected fires.
        addRequestToQueue(new IccRequestObject(applicationName, reqId, serviceID, version, method, params, attachments,
                Integer.valueOf(inForeground.ordinal())));
        GTLog.DBGPRINTF(16, TAG, "sendTo(" + applicationName + ") OUT" + "\n");
        return reqId;
    }

    /**
     * Decides whether an incoming intent should be answered with a container error. STREAM_PUSH is
     * always checked. CON_REQ is checked only when its authorize annotation is present and false.
     * Every other command, or an unparsable one, gives false.
     */
    public static boolean shouldRespondWithContainerError(Intent intent, final AppContainerState containerState) {
        boolean shouldTestContainerState;
        final IccCommand command = IccProtocol.getIntentICCCommandType(intent.getData());
        if (command == null) {
            return false;
        }

        switch (command) {
            case STREAM_PUSH:
                shouldTestContainerState = true;
                break;
            case CON_REQ: {
                final IccSideChannelEvent event = IccProtocol.onReceivedIntent(intent, null);
                if (event == null) {
                    return false;
                }
                final Map<String, Object> annotations = event.annotations;

                final Boolean auth = (Boolean) annotations.get("authorize");
                // A missing authorize annotation skips the check, and so does authorize=true,
                // since auth requests have their own provisioning check.
                shouldTestContainerState = auth != null ? !auth : false;
                break;
            }
            default:
                shouldTestContainerState = false;
                break;
        }

        if (shouldTestContainerState) {
            return getErrorForContainerState(containerState) != 0;
        } else {
            return false;
        }
    }

    /**
     * Without a handler, migration responses are only logged. MIGRATE reports success with the
     * migrate code and then notifies the migration listener if set. AUTHENTICATE reports a plain
     * success. LOCK reports failure with the security code under appID.
     */
    private void tryMigrate(String appID, byte[] authKey, String enrolAddress) {
        if (migrationResponseHandler != null) {
            final AuthDelMigrationResponseHandler.ACTION_ON_RESPONSE migrationAction = migrationResponseHandler
                    .onMigrationResponse(authKey);
            GTLog.DBGPRINTF(16, TAG, "tryMigrate(): migrationAction: " + migrationAction);
            switch (migrationAction) {
                case MIGRATE:
                    _authDelegClientListener.onAuthDelegationResponse(authKey, _currentAuthDelegateBundleId, true,
                            ICC_ERROR_SHOULD_MIGRATE_CONTAINER, null);
                    if (_authDelMigrationListener != null) {
                        _authDelMigrationListener.shouldStartMigration(authKey, enrolAddress);
                    }
                    break;
                case AUTHENTICATE:
                    _authDelegClientListener.onAuthDelegationResponse(authKey, _currentAuthDelegateBundleId, true,
                            0, null);
                    break;
                case LOCK:
                    _authDelegClientListener.onAuthDelegationResponse(null, appID, false, ICC_ERROR_FAILURE_SECURITY,
                            null);
                    break;
            }
        } else {
            GTLog.DBGPRINTF(12, TAG, "tryMigrate(): migrationAction is null");
        }
    }

    /**
     * Stream push is allowed only for the PreferPeerInForeground and NoForegroundPreference
     * options, and then only if the service client listener verifies the enterprise user number
     * against the cached certificate.
     */
    private boolean useStreamPush(ForegroundOption inForeground, final String pkgName, final byte[] certificate) {
        GTLog.DBGPRINTF(16, TAG, "userStreamPush option:" + inForeground + "\n");

        boolean streamPushAllowed = false;
        if ((inForeground == ForegroundOption.PreferPeerInForeground)
                || (inForeground == ForegroundOption.NoForegroundPreference)) {
            // check cached value for enterprise user number
            streamPushAllowed = _serviceClientListener.verifyEnterpriseUserNumber(certificate);
            if (!streamPushAllowed) {
                GTLog.DBGPRINTF(12, TAG, "useStreamPush enterprise user number does not match" + "\n");
            }
        }

        GTLog.DBGPRINTF(16, TAG, "useStreamPush :" + streamPushAllowed + "\n");

        return streamPushAllowed;
    }

    /**
     * Adds an IccManagerStateListener to the listener collection
     * 
     * @param listener
     *            The listener to be added.
     */
    public void addIccManagerStateListener(IccManagerStateListener listener) {
        // Guarded by the state lock; the HashSet ignores a listener added twice.
        GTLog.DBGPRINTF(16, TAG, " addIccManagerStateListener() IN" + "\n");
        synchronized (ICC_MANAGER_STATE_LOCK) {
            _stateListeners.add(listener);
        }
        GTLog.DBGPRINTF(16, TAG, " addIccManagerStateListener() OUT" + "\n");
    }

    public synchronized void addToQueue(Intent intent, ComponentName componentName) {
        _iccRequestQueue.addToQueue(intent, componentName);
    }

    /**
     * Sends FRONT with background cleanup on but the dead-request purge off, so from the
     * background it throws SERVICES_SENDING_APP_IN_BACKGROUND without dropping queued requests.
     */
    public void bringToFront(String applicationName) throws GTServicesException {
        sendRequestUsingV2(applicationName, null, false, false, true, null, IccCommand.FRONT, null, false);
    }

    public boolean checkStateListener(IccManagerStateListener i) {
        GTLog.DBGPRINTF(16, TAG, " checkStateListener() IN" + "\n");

        boolean contains;
        synchronized (ICC_MANAGER_STATE_LOCK) {
            contains = _stateListeners.contains(i);
        }
        GTLog.DBGPRINTF(16, TAG, " checkStateListener() OUT" + "\n");
        return contains;
    }

    /**
     * Returns an existing match, including suffix matches found by connectionForApp; otherwise it
     * registers a new connection under the exact name given.
     */
    IccConnection createAndAddConnection(final String application, final boolean isClient) {
        GTLog.DBGPRINTF(16, TAG, "createAndAddConnection application =" + application + "\n");
    	IccConnection connection = connectionForApp(application);
        if (connection == null) {
            GTLog.DBGPRINTF(16, TAG, "createAndAddConnection isClient=" + isClient + "\n");
            connection = new IccConnection(application, this, isClient);

            Map<String, IccConnection> connections = IccConnectionRegistrar.getInstance();
            connections.put(application, connection);
        }
        return connection;
    }

    /**
     * Checks the process UI state first and falls back to the background listener only when the
     * first check says background.
     */
    public boolean doubleForegroundCheck() {

        boolean isForeground = GTUtils.isMyProcessInUIForeground();

        if (!isForeground) {
            isForeground = isForeground();
            if (isForeground) {
                GTLog.DBGPRINTF(13, TAG, "Assume foreground on recheck \n");
            }
        }

        return isForeground;

    }

    public AppControl getAppControl() {
        return _appControl;
    }

    public AuthDelegationClientEventsListener getAuthDelegationClientListener() {
        return _authDelegClientListener;
    }

    public AuthDelegationServerEventsListener getAuthDelegationServerListener() {
        return _authDelegServerListener;
    }

    /*
     * Retrieves CERT and KEY from service listener
     */
    public synchronized boolean getCertKeyAndEun(final IccConnection connection, ByteArrayBuffer certificate, ByteArrayBuffer key,
            GTInteger enterpriseUserNumber, boolean isClient) {
        if (isClient) {
            return _serviceClientListener.onReadyToConnect(connection.getServiceBundleId(), certificate, key, null,
                    enterpriseUserNumber);
        } else {
            return _serviceListener.onReceivedConnectionRequest(connection.getPeerPkg(), certificate, key, null,
                    enterpriseUserNumber);
        }

    }

    /**
     * Returns the live static map, so changes through it are seen by every flow that uses the
     * container store.
     */
    public HashMap<String, GTContainerCrypto> getDHStore() {
        return _dhContainerStore;
    }

    public HashMap<String, GTContainerCrypto> getDHStoreBackup() {
        return _dhContainerStoreBackup;
    }

    /**
     * Returns the shared state object, not a snapshot; later setIccManagerState calls change what
     * the caller holds.
     */
    public IccManagerState getIccManagerState() {
        GTLog.DBGPRINTF(16, TAG, " getIccManagerState() IN" + "\n");

        IccManagerState returnState = null;
        synchronized (ICC_MANAGER_STATE_LOCK) {
            GTLog.DBGPRINTF(16, TAG, " getIccManagerState() OUT" + "\n");
            returnState = _state;
        }

        return returnState;
    }

    public ReauthClientListener getReauthClientListener() {
        return _reauthClientListener;
    }

    public ReauthServerListener getReauthServerListener() {
        return _reauthServerListener;
    }

    public Messenger getServiceMessenger() {
        return _serviceMessenger;
    }

    public SideChannelSignallingServiceImpl getSideChannel() {
        return _sideChannel;
    }

    public boolean isBackground() {
        return !isForeground();
    }

    /**
     * True only when both numbers are present and equal: (7, 7) is true, (null, 7) and (7, 9) are
     * false.
     */
    public boolean isEnterpriseMatch(Integer firstEUN, Integer secondEUN) {
        return ((firstEUN != null) && (secondEUN != null) && (firstEUN.intValue() == secondEUN.intValue()));
    }

    public boolean isForeground() {
        IccBackgroundListener backgroundHandler = IccBackgroundListener.getInstance();
        boolean isForeground = backgroundHandler.isInForeground();

        GTLog.DBGPRINTF(16, TAG, "IccManager::isForeground() = " + isForeground + "\n");
        return isForeground;
    }

    /**
     * Reads and removes in one step, so a second call for the same request ID returns null.
     */
    public String isPendingFrontRequest(String requestID) {

        String appID = _pendingFrontRequest.get(requestID);
        _pendingFrontRequest.remove(requestID);
        return appID;
    }

    /**
     * A certificate mismatch returns false without draining the queues. Otherwise the listener is
     * told, and queued work is drained even if the listener refused.
     */
    public synchronized boolean onClientConnected(IccConnection connection, byte[] serverCert) {
        GTLog.DBGPRINTF(16, TAG, "onClientConnected()" + "\n");

        GTLog.DBGPRINTF(16, TAG, "connected to " + connection.getPeerId() + "\n");

        if (!certificatesMatch(serverCert, connection.serverCert)) {
            sendLocalIccErrorMessage(true, connection.getServiceBundleId(),
                    "client connection error 1 - certificates");
            return false;
        }

        boolean connected = _serviceClientListener.onConnected(connection.getServiceBundleId(), serverCert,
                connection.serverCert, connection.isEnterpriseUserMatch());
        if (!connected) {
            sendLocalIccErrorMessage(true, connection.getServiceBundleId(), "client connection error 2");
        }
        processPendingRequests();

        return connected;
    }

    /**
     * Reads the last request ID before removing the connection, because the lookup goes through
     * the registry. The later local error message looks the ID up again after removal and so
     * carries null.
     */
    void onConnectionError(IccConnection connection, boolean isClient, String message) {
        final String appID = connection.getPeerId();
        GTLog.DBGPRINTF(12, TAG, "+ onConnectionError(isClient=" + isClient + ") " + message + "\n");
        final String lastSentRequestID = getLastRequestID(appID);
        
        GTLog.DBGPRINTF(12, TAG, "onConnectionError(lastSentRequestID =" + lastSentRequestID + ")" + "\n");

        removeConnection(appID);

        if (isClient) {
            _serviceClientListener.onConnectionError(appID, -1, message, lastSentRequestID);
            sendLocalIccErrorMessage(true, appID, "connection error client (" + message + ")");
        } else {
            sendRemoteIccErrorMessage(connection, 500, "connection error server ("
                    + message + ")", lastSentRequestID);
        }

        GTLog.DBGPRINTF(12, TAG, "- onConnectionError" + "\n");
    }

    /**
     * fromService true means this side acted as client, so the service client listener is told;
     * otherwise the service listener is.
     */
    public void onMessageSent(boolean fromService, String application, String attachments[], String requestID) {
        
        if (fromService) {
            if (_serviceClientListener != null) {
                _serviceClientListener.onMessageSent(application, requestID, attachments);
            }
        } else {
            if (_serviceListener != null) {
                _serviceListener.onMessageSent(application, requestID, attachments);
            }
        }
    }

    /**
     * Routing follows the same fromService rule as onMessageSent; the listener's return value is
     * passed back to the sender.
     */
    boolean onReadyToSendAttachmentData(byte[] bytes, GTInteger fileID, String fileName, GTInteger fileSize,
            boolean fromService, boolean lastOne, String requestID) {
        GTLog.DBGPRINTF(16, TAG, "onReadyToSendAttachmentData requestID: " + requestID + "\n");
        synchronized (m_syncSendObject) {
           
            if (fromService) {
                return _serviceClientListener.onReadyToSendAttachmentData(bytes, fileID, fileName, fileSize, lastOne, requestID);
            } else {
                return _serviceListener.onReadyToSendAttachmentData(bytes, fileID, fileName, fileSize, lastOne, requestID);
            }
        }
    }

    boolean onReceiveAttachmentData(byte[] bytes, String appID, boolean isLastFile, int fileId, boolean fromService, String requestID) {
        // lock for thread safety
        synchronized (m_syncReceiveObject) {
            GTLog.DBGPRINTF(16, TAG, "onReceiveAttachmentData requestID: " + requestID + "\n");

            if (fromService) {
                return _serviceClientListener.onReceiveAttachmentData(bytes, fileId, appID, isLastFile, requestID);
            } else {
                return _serviceListener.onReceiveAttachmentData(bytes, fileId, appID, isLastFile, requestID);
            }
        }
    }

    /**
     * Parses the JSON into boxes. The error code left at Integer.MIN_VALUE means no error. A
     * service ID marks a request for the service listener; no service ID marks a response for the
     * client listener. A parse failure leaves the defaults, so it is delivered as a response with
     * no payload.
     */
    public void onReceiveMessage(final IccConnection connection, String jsonData) {
        // lock for thread safety
        synchronized (m_syncReceiveObject) {
            GTLog.DBGPRINTF(16, TAG, "onReceiveMessage() IN" + "\n");

            GTBox<String> jsonRequestID = new GTBox<String>(null);
            GTBox<String> jsonServiceId = new GTBox<String>(null);
            GTBox<Integer> jsonErrorCode = new GTBox<Integer>(Integer.MIN_VALUE);
            GTBox<Boolean> jsonCustomError = new GTBox<Boolean>(Boolean.TRUE);
            GTBox<Object> jsonPayload = new GTBox<Object>(null);
            GTBox<String> jsonVersion = new GTBox<String>(null);
            GTBox<String> jsonMethod = new GTBox<String>(null);
            GTBox<String> jsonErrorMsg = new GTBox<String>(null);

            try {
                IccJsonCommandProcessor.parseMessageObject(jsonData, jsonServiceId, jsonRequestID, jsonVersion,
                        jsonErrorMsg, jsonMethod, jsonPayload, jsonErrorCode, jsonCustomError);
            } catch (JSONException e) {
                GTLog.DBGPRINTF(12, TAG, "onReceiveMessage() caught JSONException in parsing: " + e.getMessage()
                        + "\n");
            }

            if (jsonErrorCode.getValue().intValue() == Integer.MIN_VALUE) {
                if (jsonServiceId.getValue() != null) {
                    GTLog.DBGPRINTF(16, TAG, "onReceiveMessage() service request received" + "\n");

                    Serializable payload = ICCCoreProtocolHelpers.getSerializableIfValid(jsonPayload);
                    // A bundle is built only when the payload is serializable; otherwise the
                    // listener gets a null result.
                    Bundle result = (payload != null) ? new Bundle() : null;
                    if (result != null) {
                        result.putString("GDServicesBundleTypeKey", "GDBundleTypeObject");
                        result.putSerializable("GDBundlePayLoad", payload);
                    }

                    _serviceListener.onReceiveMessage(connection.getApplicationName(), jsonServiceId.getValue(),
                            jsonVersion.getValue(), jsonMethod.getValue(), result, connection.getAttachments(),
                            jsonRequestID.getValue());
                } else {
                    GTLog.DBGPRINTF(16, TAG, "onReceiveMessage() service client response received" + "\n");
                    Serializable payload = ICCCoreProtocolHelpers.getSerializableIfValid(jsonPayload);
                    Bundle result = (payload != null) ? new Bundle() : null;
                    if (result != null) {
                        result.putString("GDServicesBundleTypeKey", "GDBundleTypeObject");
                        result.putSerializable("GDBundlePayLoad", payload);
                    }
                    
                    _serviceClientListener.onReceiveMessage(connection.getApplicationName(), result,
                            connection.getAttachments(), jsonRequestID.getValue());
                }
            } else {
                GTLog.DBGPRINTF(12, TAG, "onReceiveMessage() error received" + "\n");

                // The error bundle uses the same keys that sendReplyTo reads when a service
                // encodes an error, so errors keep their shape both ways.
                Bundle result = new Bundle();

                Serializable payload = ICCCoreProtocolHelpers.getSerializableIfValid(jsonPayload);
                Integer errorCode = jsonErrorCode.getValue();
                Boolean customError = jsonCustomError.getValue();
                
                result.putString("GDServicesBundleTypeKey", "GDBundleTypeError");
                result.putString("GDServicesErrorMessageKey", jsonErrorMsg.getValue());
                result.putSerializable("GDBundleErrorCode", errorCode);
                result.putSerializable("GDBundleCustomError", customError);
                
                if (payload != null) {
                    result.putSerializable("GDBundlePayLoad", payload);
                }

                _serviceClientListener.onReceiveMessage(connection.getApplicationName(), result,
                        connection.getAttachments(), jsonRequestID.getValue());
            }
            GTLog.DBGPRINTF(16, TAG, "onReceiveMessage() OUT" + "\n");

        }
    }

    void onReceivingAttachmentFile(final IccConnection connection, String appId, long size, boolean fromService,
            String requestID) {
        // lock for thread safety
        synchronized (m_syncReceiveObject) {
            if (fromService) {
                _serviceClientListener.onReceivingAttachmentFile(connection.getApplicationName(), appId, size,
                        requestID);
            } else {
                _serviceListener.onReceivingAttachmentFile(connection.getApplicationName(), appId, size, requestID);
            }
        }

    }

    void onReceivingAttachments(final IccConnection connection, int number, boolean fromService, String requestID) {
        // lock for thread safety
        synchronized (m_syncReceiveObject) {
            if (fromService) {
                _serviceClientListener.onReceivingAttachments(connection.getApplicationName(), number, requestID);
            } else {
                _serviceListener.onReceivingAttachments(connection.getApplicationName(), number, requestID);
            }
        }
    }

    /**
     * Server-side twin of onClientConnected. It compares the presented client certificate with the
     * one from the CON_REQ and reports both failure kinds to the peer as 506 with the last request
     * ID.
     */
    public synchronized boolean onServerConnected(IccConnection connection, byte[] clientCert) {
        GTLog.DBGPRINTF(16, TAG, "onServerConnected()" + "\n");
        GTLog.DBGPRINTF(16, TAG, "connected to " + connection.getPeerId() + "\n");

        final String lastSentRequestID = getLastRequestID(connection.getPeerId());
        if (!certificatesMatch(clientCert, connection.clientCert)) {
            sendRemoteIccErrorMessage(connection, 506, "server connection error 1 - certificates",
                    lastSentRequestID);
            return false;
        }

        boolean connected = _serviceListener.onConnected(connection.getPeerPkg(), clientCert, connection.clientCert,
                connection.isEnterpriseUserMatch());
        if (!connected) {
            sendRemoteIccErrorMessage(connection, 506, "server connection error 2", lastSentRequestID);
        }
        processPendingRequests();

        return connected;
    }

    /**
     * Entry point for side-channel commands. It sets state 2, sends the command to its handler,
     * logs any Throwable, and then chooses the final state from the outcome and the intent queue.
     * The return value is false only when a CON_REQ was handled as a FRONT.
     */
    public synchronized boolean onSideChannelData(IccSenderData response, AppContainerState containerState) {
        String appID = response.getApplication();
        String pkgName = response.getSenderAppPkg();
        String actName = response.getSenderAppActivity();

        response.getSideChannelMarker();
        IccVersion version = response.getVersion();
        IccCommand command = response.getCommand();
        Map<String, Object> annotations = response.getAnnotations();

        if (containerState == null) {
            containerState = new AppContainerState();
            GTLog.DBGPRINTF(13, TAG, "onSideChannelData() - containerState is null" + "\n");
        }


        GTLog.DBGPRINTF(16, TAG, "onSideChannelData(annotations.size=" + annotations.size() + ") IN" + "\n");
        boolean requestSendSucess = true;
        boolean isInterDeviceResponse = false;
        setIccManagerState(2);
        try {
        	// An invalid protocol version is only logged; no handler runs, but the final state
        	// update below still happens.
        	if (!IccProtocol.isValidIccProtocolVersion(version)) {
        		GTLog.DBGPRINTF(12, TAG, "onSideChannelData() - incorrect version: " + version + "\n");
        	} else {

            GTLog.DBGPRINTF(14, TAG, "onSideChannelData() received: " + command + "<=" + pkgName + " \n");
            switch (command) {
                case CON_REQ:
                    requestSendSucess = processConReq(appID, pkgName, actName, annotations, version, containerState);
                    // processConReq returns false for a request from the current auth delegate,
                    // which is then handled as a request to come to the front.
                    if (!requestSendSucess) {
                        processFront(response);
                    }
                    break;
                case CON_RESP:
                    processConResp(appID, pkgName, actName, annotations, version);
                    break;
                case ACT_REQ:
                    processActReq(appID, pkgName, actName, annotations, version);
                    break;
                case ACT_RESP:
                    processActResp(appID, pkgName, actName, annotations, version);
                    break;
                case CSR_REQ:
                    processCsrReq(appID, pkgName, actName, annotations, version);
                    break;
                case CSR_RESP:
                    processCsrResp(appID, pkgName, actName, annotations, version);
                    // A CSR response also brings this app to the front after it is handled.
                    processFront(response);
                    break;
                case FRONT: {
                    processFront(response);
                    break;
                }
                case ERROR: {
                    processErrorResponse(appID, pkgName, annotations);
                    break;
                }
                case FRONT_RESP: {
                    GTLog.DBGPRINTF(14, TAG, "Received FRONT_RESP command" + "\n");
                    break;
                }
                case STREAM_PUSH: {
                    // A failed stream push falls back to a connect-only CON_REQ with a fixed
                    // request ID. The dead-request purge is off, so queued requests survive if
                    // this app is in the background.
                    if (!processStreamPush(appID, pkgName, actName, version, annotations, containerState)) {
                        final Map<String, Object> parametersForInterDevice = new HashMap<String, Object>(4);
                        parametersForInterDevice.put("connect", true);
                        parametersForInterDevice.put("authorize", false);
                        sendRequestUsingV2(pkgName, null, true, false, false, parametersForInterDevice,
                                IccCommand.CON_REQ, "Forced_reconnection_ID", false);
                    }
                    break;
                }
                case INTER_DEVICE_CONTROL: {
                    _interDeviceManager.intentControlMessageReceived(annotations);
                    break;
                }
                case INTER_DEVICE_CON_REQ: {
                    // Inter-device connection requests are handled only from inter-device
                    // addresses; they also select state 5 below.
                    if (InterDeviceUtils.isInterDeviceAddress(appID)) {
                        _interDeviceManager.processConReq(_authDelegServerListener, appID, pkgName, actName, annotations);
                        isInterDeviceResponse = true;
                    }
                    break;
                }
                case INTER_DEVICE_CON_RESP: {
                    if (InterDeviceUtils.isInterDeviceAddress(appID)) {
                        _interDeviceManager.processConResp(_authDelegClientListener, appID, pkgName, actName, annotations);
                    }
                    break;
                }
                case REAUTH_REQ: {
                	processReauthReq(appID, pkgName, actName, annotations, version);
                	break;
                }
                case REAUTH_RESP: {
                	processReauthResp(appID, annotations, version);
                	break;
                }
                case INTER_DEVICE_ACT: {
                    isInterDeviceResponse = true;
                    _interDeviceManager.processSubContainerActivation(appID, pkgName, actName, annotations);
                    break;
                }
                default:  
                	GTLog.DBGPRINTF(12, TAG, "onSideChannelData() unknown command: " + command + "\n");
            }
        	}
        } catch (Throwable t) {
            GTLog.DBGPRINTF(12, TAG, "onSideChannelData() exception\n");
            StackTraceElement[] stackTraceElements = t.getStackTrace();
            for (StackTraceElement element : stackTraceElements) {
                GTLog.DBGPRINTF(12, TAG, element + "\n");
            }
        }
        
        // On success with no queued intents the state becomes 0, or 5 after FRONT or an
        // inter-device command. On success with queued intents it becomes 1 and the queue is
        // processed unless locked. A CON_REQ handled as FRONT gives 5.
        if (requestSendSucess && _iccRequestQueue.isIccRequestQueueEmpty()) {
        	GTLog.DBGPRINTF(14, TAG, "onSideChannelData() Updating state" + "\n");
        	setIccManagerState(command != IccCommand.FRONT && !isInterDeviceResponse ? 0 : 5);
        } else if (requestSendSucess) {
        	setIccManagerState(1);
        	if (!_iccRequestQueue.isIccRequestQueueLocked() && !_iccRequestQueue.isIccRequestQueueEmpty()) {
        		_iccRequestQueue.processQueue();
        	}
        } else {
        	setIccManagerState(5);
        }

        GTLog.DBGPRINTF(16, TAG, "onSideChannelData() OUT" + "\n");
        return requestSendSucess;
    }

    public void openChangePasswordInOtherApp(String pkgName) throws GTServicesException {
        sendRequestUsingV2(pkgName, null, true, true, true, null, IccCommand.CHANGE_PASSWORD, null, false);
    }

    public void processIncomingIntent(Intent intent, ComponentName componentName) {
        processIncomingIntent(intent, null, componentName);
    }

    /**
     * Posts an IccIntentHandlerTask to the service thread; state 2 is set only when posting works.
     */
    public void processIncomingIntent(Intent intent, AppContainerState containerState,
            ComponentName componentName) {
        GTLog.DBGPRINTF(16, TAG, "processIncomingIntent() IN" + "\n");
        IccIntentHandlerTask intentHandler = new IccIntentHandlerTask(intent, this, componentName, _sideChannel,
                containerState);
        Message message = Message.obtain();
        message.obj = intentHandler;

        try {
            _serviceMessenger.send(message);
        } catch (RemoteException e) {
            GTLog.DBGPRINTF(12, TAG, "processIncomingIntent() ERROR " + e.getMessage() + "\n");
            return;
        }

        setIccManagerState(2);
        GTLog.DBGPRINTF(16, TAG, "processIncomingIntent() OUT" + "\n");
    }

    /**
     * Starts at most one QueueProcessor at a time; calls made while one is running do nothing, and
     * its loop covers only entries present when it started.
     */
    public void processPendingRequests() {
        synchronized (this) {
            if (!requestQueueProcessingNow) {
                requestQueueProcessingNow = true;
                Thread queueProcessor = new QueueProcessor();
                queueProcessor.start();
            }
        }
    }

    public void registerCurrentAuthDelegate(String appID) {
        _currentAuthDelegateBundleId = appID;
    }

    /**
     * Removes an IccManagerStateListener from listener collection
     * 
     * @param listener
     *            The listener to be removed.
     */
    public void removeIccManagerStateListener(IccManagerStateListener listener) {
        GTLog.DBGPRINTF(16, TAG, " removeIccManagerStateListener() IN" + "\n");
        synchronized (ICC_MANAGER_STATE_LOCK) {
            _stateListeners.remove(listener);
        }
        GTLog.DBGPRINTF(16, TAG, " removeIccManagerStateListener() OUT" + "\n");
    }
    
    /**
     * Inter-device addresses go to the inter-device manager; all others use the same-device path.
     */
    public void replyTo(String appID, Bundle params, ForegroundOption inForeground, String[] attachments,
            String lastSentRequestID) throws GTServicesException {
        if (InterDeviceUtils.isInterDeviceAddress(appID)) {
            _interDeviceManager.replyTo_interDevice(appID, params, inForeground, attachments, lastSentRequestID);
        } else {
            replyTo_intraDevice(appID, params, inForeground, attachments, lastSentRequestID);
        }
    }

    /**
     * Sends a reply to the request lastSentRequestID. On a connected socket it is sent now;
     * otherwise the reply is queued and a STREAM_PUSH or CON_REQ is started to bring the socket
     * up. A null application or no connection found throws SERVICES_INVALID_PARAMS.
     */
    public void replyTo_intraDevice(String application, Bundle params, ForegroundOption inForeground,
            String[] attachments, String lastSentRequestID) throws GTServicesException {
        GTLog.DBGPRINTF(16, TAG, "replyTo() IN" + "\n");

        IccConnection connection = connectionForApp(application);

        final IccAppInfo appInfo = _sideChannel.canSendSideChannelData(application);

        // Lookup order: the application name, then the peer's activity name, then a new client
        // connection registered under the application name.
        if ((appInfo != null) && (connection == null)) {
            if (((connection = connectionForApp(appInfo.getActivityName())) == null))
                connection = createAndAddConnection(application, true);
        }

        if ((application != null) && (connection != null)) {
            if (!connection.isSocketConnected()) {
                // checks if can use stream_push, prompt CON_REQ if not
                // possible
                ForegroundOption sendOption = inForeground;
                // STREAM_PUSH needs both certificates non-empty and a positive useStreamPush
                // verdict. In that case the queued reply's option becomes NoForegroundPreference;
                // otherwise the caller's option is kept and a CON_REQ is sent.
                if ((connection.clientCert != null) && (connection.clientCert.length > 0)
                        && (connection.serverCert != null) && (connection.serverCert.length > 0)
                        && useStreamPush(inForeground, connection.getServiceBundleId(), connection.clientCert)) {
                    sendOption = ForegroundOption.NoForegroundPreference;
                    sendRequestUsingV2(application, null, true, false, true, null, IccCommand.STREAM_PUSH,
                            lastSentRequestID);
                } else {
                    // could not do streamPush, reply after CON_REQ done
                    sendConRequest(application, true, false, true, lastSentRequestID, null);
                }

                // queue response and send once connected
                addResponseToQueue(new IccResponseObject(application, lastSentRequestID, params,
                        attachments, Integer.valueOf(sendOption.ordinal())));
            } else {
                sendReplyTo(application, params, inForeground, attachments, lastSentRequestID);
            }
        } else {
            throw new GTServicesException(GTServicesException.Code.SERVICES_INVALID_PARAMS);
        }
        GTLog.DBGPRINTF(16, TAG, "replyTo() OUT" + "\n");
    }

    /**
     * Sends ACT_REQ with the app details. SPEKESupported is always true, and background cleanup
     * stays on, so from the background this throws SERVICES_SENDING_APP_IN_BACKGROUND.
     */
    public void sendActRequest(String pkgName, String appID, String appName, String appVersion,
            String appLocalAddress, String nonce, String requestID, IccAppInfo appInfo)
            throws GTServicesException {
        Map<String, Object> parameters = new HashMap<String, Object>(5);

        parameters.put("appID", appID);
        parameters.put("appName", appName);
        parameters.put("appVersion", appVersion);
        parameters.put("appLocalAddress", appLocalAddress);
        parameters.put("nonce", nonce);
        parameters.put("SPEKESupported", true);

        sendRequestUsingV2(pkgName, appInfo, false, true, true, parameters, IccCommand.ACT_REQ, requestID);
    }

    /**
     * Answers an ACT_REQ with a JSON object holding the code, provisioning ID, PIN and enrol
     * address, with nulls sent as empty strings. It is encrypted with the container processActReq
     * stored under the same package name and sent with this side's public key. A missing container
     * throws SERVICES_GENERAL.
     */
    public void sendActResponse(String appID, int code, String provID, String pin, String enrolAddress)
            throws GTServicesException {
        GTLog.DBGPRINTF(16, TAG, "sendActResponse(" + appID + ") IN **************************" + "\n");

        GTContainerCrypto container = _dhContainerStore.get(appID);
        if (container == null) {
            GTLog.DBGPRINTF(12, TAG, "sendActResponse( " + appID + " ) OUT: No DH container found" + "\n");
            throw new GTServicesException(GTServicesException.Code.SERVICES_GENERAL, 0, "No DH container found");
        }

        String jsonDocument;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", code);
            jsonObj.put("provID", provID != null ? provID : "");
            jsonObj.put("pin", pin != null ? pin : "");
            jsonObj.put("enrolAddress", enrolAddress != null ? enrolAddress : "");

            jsonDocument = jsonObj.toString();
        } catch (JSONException e) {
            GTLog.DBGPRINTF(12, TAG, "sendActResponse(): JSON exception: " + e.getMessage() + "\n");
            throw new GTServicesException(GTServicesException.Code.SERVICES_GENERAL, 0, e.getMessage());
        }

        byte[] key = container.getDerivedKey();

        byte[] securePackage = container.encryptDataUsingDerivedKey(jsonDocument.getBytes(), key);

        byte[] clientPublic = container.getPublicKey();

        Map<String, Object> parameters = new HashMap<String, Object>(4);
        parameters.put("clientPublic", clientPublic);
        parameters.put("securePackage", securePackage);

        sendResponseUsingV2(appID, null, parameters, IccCommand.ACT_RESP, true);

        GTLog.DBGPRINTF(16, TAG, "sendActResponse(" + appID + ") OUT ++++++++++++++++++++++++++" + "\n");
    }

    /**
     * The CSR form of sendActResponse: code and certificate, with a null certificate sent as an
     * empty string, encrypted with the container stored by processCsrReq.
     */
    public void sendCSRResponse(String appID, int code, String certificate) throws GTServicesException {
        GTLog.DBGPRINTF(16, TAG, "sendCSRResponse(" + appID + ") IN **************************" + "\n");

        GTContainerCrypto container = _dhContainerStore.get(appID);
        if (container == null) {
            GTLog.DBGPRINTF(12, TAG, "sendCSRResponse( " + appID + " ) OUT: No DH container found" + "\n");
            throw new GTServicesException(GTServicesException.Code.SERVICES_GENERAL, 0, "No DH container found");
        }

        String jsonDocument;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", code);
            jsonObj.put("certificate", certificate != null ? certificate : "");

            jsonDocument = jsonObj.toString();
        } catch (JSONException e) {
            GTLog.DBGPRINTF(12, TAG, "sendCSRResponse(): JSON exception: " + e.getMessage() + "\n");
            throw new GTServicesException(GTServicesException.Code.SERVICES_GENERAL, 0, e.getMessage());
        }

        byte[] key = container.getDerivedKey();

        byte[] securePackage = container.encryptDataUsingDerivedKey(jsonDocument.getBytes(), key);

        byte[] clientPublic = container.getPublicKey();

        Map<String, Object> parameters = new HashMap<String, Object>(4);
        parameters.put("clientPublic", clientPublic);
        parameters.put("securePackage", securePackage);

        sendResponseUsingV2(appID, null, parameters, IccCommand.CSR_RESP, true);

        GTLog.DBGPRINTF(16, TAG, "sendCSRResponse(" + appID + ") OUT ++++++++++++++++++++++++++" + "\n");
    }

    /**
     * The connect and authorize flags are sent as CON_REQ annotations and also passed as the
     * information and contentText arguments.
     */
    public void sendConRequest(String pkgName, boolean connect, boolean authorize, boolean cleanupOnBackground,
            String requestID, IccAppInfo appInfo) throws GTServicesException {

        Map<String, Object> parameters = new HashMap<String, Object>(4);
        parameters.put("connect", connect);
        parameters.put("authorize", authorize);
        sendRequestUsingV2(pkgName, appInfo, connect, authorize, cleanupOnBackground, parameters, IccCommand.CON_REQ,
                requestID);
    }

    public void sendCsrRequest(String pkgName, String appID, String appName, String appVersion,
            String appLocalAddress, String reqCsr, String upn, String csrToken, String requestID,
            IccAppInfo appInfo) throws GTServicesException {

        Map<String, Object> parameters = new HashMap<String, Object>(7);

        parameters.put("appID", appID);
        parameters.put("appName", appName);
        parameters.put("appVersion", appVersion);
        parameters.put("appLocalAddress", appLocalAddress);
        parameters.put("reqcsr", reqCsr);
        parameters.put("upn", upn);
        parameters.put("csrtoken", csrToken);

        sendRequestUsingV2(pkgName, appInfo, false, true, true, parameters, IccCommand.CSR_REQ, requestID);
    }

    /**
     * Sends FRONT_RESP with the dead-request purge off; from the background it throws without
     * dropping queued requests.
     */
    public void sendFrontResponse(String appID) throws GTServicesException {
        sendRequestUsingV2(appID, null, false, false, true, null, IccCommand.FRONT_RESP, null, false);
    }

    public void sendLocalIccErrorMessage(boolean isClient, String reason, String errorMessage) {
        sendLocalIccErrorMessage(isClient, reason, errorMessage, GTServicesException.Code.SERVICES_GENERAL);
    }

    /**
     * reason is the peer's app ID: it is used for the request ID lookup and as the application
     * reported to the listener. The bundle uses the same error keys as onReceiveMessage, with the
     * custom-error flag false.
     */
    public void sendLocalIccErrorMessage(boolean isClient, String reason, String errorMessage,
            GTServicesException.Code errCode) {
        GTLog.DBGPRINTF(12, TAG, "sendLocalIccErrorMessage() " + errorMessage + "\n");

        Bundle result = new Bundle();
        Integer errorCode = errCode.errValue();
        
        result.putSerializable("GDServicesBundleTypeKey", "GDBundleTypeError");
        result.putSerializable("GDBundleErrorCode", errorCode);
        result.putSerializable("GDBundleCustomError", Boolean.FALSE);
        result.putSerializable("GDServicesErrorMessageKey", errorMessage);

        final String lastSentRequestID = getLastRequestID(reason);

        if (isClient) {
            _serviceClientListener.onReceiveMessage(reason, result, null, lastSentRequestID);
        } else {
            _serviceListener.onReceiveMessage(reason, null, null, null, result, null, lastSentRequestID);
        }
    }

    /**
     * A null request is ignored. The request gets this manager before process() runs, so it can
     * send through the listeners and side channel.
     */
    public void sendReauthRequest(ReauthRequestToSend request) throws GTServicesException {
        if (request == null) {
        	return;
        }
        
        request.setIccManager(this);
        request.process();
    }
    
    public void sendReauthResponse(ReauthResponseToSend response) throws GTServicesException {
        if (response == null) {
        	return;
        }
        
        response.setIccManager(this);
        response.process();
    }
    
    /**
     * Sends a reply over a connected socket. An error-type bundle is sent as ICC error JSON and
     * anything else as a response carrying the payload. A 503 from send becomes SERVICES_IN_USE
     * and any other non-zero result SERVICES_GENERAL. The reply goes out before the optional
     * bring-to-front, so a front failure is recorded and thrown after the reply was sent.
     */
    public synchronized void sendReplyTo(String application, Bundle params, ForegroundOption inForeground,
            String[] attachments, String lastSentRequestID) throws GTServicesException {
        GTLog.DBGPRINTF(16, TAG, "sendReplyTo() IN" + "\n");

        int errorCode = 0;
        String errorMessage = "";
        boolean isClientCustomError = false;
        boolean isErrorEncoded = false;
        Object payloadObject = null;
        JSONObject jsonObject = null;

        IccConnection connection = connectionForApp(application);
        if (connection == null) {
            GTLog.DBGPRINTF(12, TAG, "The connection object is Null" + "\n");
            throw new GTServicesException(GTServicesException.Code.SERVICES_NULL_CONNECTION);
        }

        
        // Set before sending so a connection error during the send reports this reply's request
        // ID.
        connection.lastSentRequestID = lastSentRequestID;
        GTLog.DBGPRINTF(16, TAG, "sendReplyTo lastSentRequestID: " + lastSentRequestID + "\n");
        if (params != null) {
            String businessLogic = params.getString("GDServicesBundleTypeKey");
            if ((businessLogic != null) && businessLogic.equals("GDBundleTypeError")) {
                isErrorEncoded = true;
                errorMessage = params.getString("GDServicesErrorMessageKey");
                errorCode = params.getInt("GDBundleErrorCode");
                isClientCustomError = params.getBoolean("GDBundleCustomError");
                GTLog.DBGPRINTF(16, TAG, "sendReplyTo() " + errorMessage + "\n");
            }
            payloadObject = params.get("GDBundlePayLoad");
        }
        
      
         
            GTLog.DBGPRINTF(16, TAG, "sendReplyTo() requestID: " + lastSentRequestID + "\n");
            try {
                if(isErrorEncoded) {
                    jsonObject = IccJsonCommandProcessor.constructICCErrorJson(lastSentRequestID, errorCode,
                            isClientCustomError, errorMessage, payloadObject);
                } else {
                    jsonObject = IccJsonCommandProcessor.constructICCResponseJson(lastSentRequestID, payloadObject);
                }
               
            } catch (JSONException e) {
                GTLog.DBGPRINTF(12, TAG, "sendReplyTo() caught JSON exception" + e.getMessage() + "\n");
                throw new GTServicesException(GTServicesException.Code.SERVICES_INVALID_PARAMS);
            }

            int result = connection.send(jsonObject, attachments);
            if (result == 503) {
                GTLog.DBGPRINTF(12, TAG, "sendReplyTo() service in use" + "\n");
                throw new GTServicesException(GTServicesException.Code.SERVICES_IN_USE, 0, "service in use");
            } else if (result != 0) {
                GTLog.DBGPRINTF(12, TAG, "sendReplyTo() general error" + "\n");
                throw new GTServicesException(GTServicesException.Code.SERVICES_GENERAL);
            }
        

        if (inForeground == ForegroundOption.PreferPeerInForeground) {
            try {
                bringToFront(application);
            } catch (GTServicesException e) {
                _pendingFrontRequest.put(lastSentRequestID, application);
                GTLog.DBGPRINTF(12, TAG, "sendReplyTo() exception on bring to front" + e.getMessage() + "\n");
                throw new GTServicesException(GTServicesException.Code.SERVICES_SENDING_APP_IN_BACKGROUND, 0,
                        e.getMessage());
            }
        }
    }

    /**
     * Keeps the dead-request purge on, so a background send also drops the matching queued
     * request.
     */
    public void sendRequestUsingV2(String applicationName, IccAppInfo appInfo, boolean information,
            boolean contentText, boolean cleanupAppInBackground, Map<String, Object> params, IccCommand command,
            String requestIDParam) throws GTServicesException {
        sendRequestUsingV2(applicationName, appInfo, information, contentText, cleanupAppInBackground, params,
                command, requestIDParam, true);
    }

    /**
     * Sends a side-channel command to a peer. With background cleanup on and this app in the
     * background, it can drop the peer's connection and matching queued request, then always
     * throws SERVICES_SENDING_APP_IN_BACKGROUND. Otherwise it sets state 3 and posts a
     * RequestSendTask, or goes through the inter-device manager for inter-device addresses.
     */
    public void sendRequestUsingV2(String applicationName, IccAppInfo appInfo, boolean information,
            boolean contentText, boolean cleanupAppInBackground, Map<String, Object> params, IccCommand command,
            String requestIDParam, boolean removeDeadRequests) throws GTServicesException {

        /* cleanup is not used for InterDevice. */
        if (InterDeviceUtils.isInterDeviceAddress(applicationName) && contentText) {
            cleanupAppInBackground = false;
        }

        if (cleanupAppInBackground) {

            boolean isForeground = GTUtils.isMyProcessInUIForeground();

            if (!isForeground) {
                isForeground = isForeground();
                if (isForeground) {
                    GTLog.DBGPRINTF(13, TAG, "Assume foreground on recheck \n");
                }
            }

            if (!isForeground) {
                if (removeDeadRequests) {
                    GTLog.DBGPRINTF(14, TAG, "In Background so not sending Auth Request\n");

                    IccConnection connection = connectionForApp(applicationName);

                    // drop the active request and close the connection
                    if (connection != null) {

                        GTLog.DBGPRINTF(16, TAG, "Remove connection\n");
                        removeConnection(applicationName);
                    }

                    // need to remove the pending requests
                    synchronized (this) {

                        // Removes at most one queued request: the first whose app name equals
                        // applicationName exactly and whose ID equals requestIDParam. A null
                        // requestIDParam removes nothing.
                        int index = -1;
                        for (int i = 0, count = pendingRequests.size(); i < count; i++) {
                            GTLog.DBGPRINTF(16, TAG, "Remove dead request\n");

                            IccRequestObject requestObject = pendingRequests.get(i);
                            if (!applicationName.equals(requestObject.appID)) {
                                continue;
                            }

                            // need a valid request ID
                            if ((requestIDParam == null) || !requestIDParam.equals(requestObject.requestID)) {
                                continue;
                            }

                            index = i;
                            GTLog.DBGPRINTF(16, TAG, "Removed: " + requestIDParam + "\n");
                            break;
                        }

                        if (index != -1) {
                            pendingRequests.remove(index);
                        }
                    }
                }

                GTLog.DBGPRINTF(12, TAG, "sendRequestUsingV2( " + applicationName
                        + " ) OUT: sending application in background" + "\n" + "\n");

                throw new GTServicesException(GTServicesException.Code.SERVICES_SENDING_APP_IN_BACKGROUND, 0,
                        "sending application in background\n");

            }
        }

        if (_sideChannel == null) {
            GTLog.DBGPRINTF(12, TAG, "sendRequestUsingV2( " + applicationName
                    + " ) OUT: wrong config, side channel not set\n");
        }

        if (!_boundToService) {
            GTLog.DBGPRINTF(12, TAG, "sendRequestUsingV2( " + applicationName
                    + " ) OUT: wrong config, service not bound" + "\n" + "\n");
            throw new GTServicesException(GTServicesException.Code.SERVICES_GENERAL, 0,
                    "wrong config, service not bound\n");
        }

        // A caller without appInfo gets it from the side channel; handleApplicationNotInstalled
        // throws when the peer is unknown or not installed.
        if (appInfo == null) {
            appInfo = _sideChannel.canSendSideChannelData(applicationName);
        }

        if (appInfo == null || !appInfo.isAppInstalled()) {
            handleApplicationNotInstalled(applicationName);
        }

        GTLog.DBGPRINTF(16, TAG, "sendRequestUsingV2( " + applicationName + " ) : sending " + "\n");
        setIccManagerState(3);
        Message message = Message.obtain();
        if (InterDeviceUtils.isInterDeviceAddress(applicationName)) {
            _interDeviceManager.processSendRequest(appInfo.getPackageName(), command,
                    information, contentText, params, _authDelegClientListener);        } else {
            RequestSendTask requestSendTask = new RequestSendTask(appInfo, command, requestIDParam, information,
                    contentText, params, _sideChannel, _serviceClientListener, _authDelegClientListener,sideChannelDataSentListener);
            message.obj = requestSendTask;
        }
        try {
            _serviceMessenger.send(message);
        } catch (RemoteException e) {
            setIccManagerState(0);
            GTLog.DBGPRINTF(12, TAG, "sendRequestUsingV2( " + applicationName + " ) Sending Exception: "
                    + e.toString() + "\n");
            throw new GTServicesException(GTServicesException.Code.SERVICES_GENERAL);
        }
    }

    /**
     * The double foreground check is off, so a response is sent even when this app is in the
     * background.
     */
    public void sendResponseUsingV2(String appID, IccAppInfo appInfo, Map<String, Object> params,
            IccCommand command, boolean cleanupAppInBackground) throws GTServicesException {

        sendResponseUsingV2(appID, appInfo, params, command, cleanupAppInBackground, false);
    }

    public void sendResponseUsingV2(String appID, IccAppInfo appInfo, Map<String, Object> params,
            IccCommand command, boolean cleanupAppInBackground, boolean doubleCheck) throws GTServicesException {
        // With the double check on and the app in the background, nothing is sent and no exception
        // is thrown; the connection is removed only when cleanup is requested.
        if (doubleCheck && !doubleForegroundCheck()) {
            if (cleanupAppInBackground) {
                cleanupInBackground(appID);
            }
        } else {

            if (_sideChannel == null) {
                GTLog.DBGPRINTF(12, TAG, "sendResponseUsingV2( " + appID
                        + " ) OUT: wrong config, side channel not set\n");
            }

            if (!_boundToService) {
                GTLog.DBGPRINTF(12, TAG, "sendResponseUsingV2( " + appID
                        + " ) OUT: wrong config, service not bound" + "\n" + "\n");
                throw new GTServicesException(GTServicesException.Code.SERVICES_GENERAL, 0,
                        "wrong config, service not bound\n");
            }

            if (appInfo == null) {
                appInfo = _sideChannel.canSendSideChannelData(appID);
            }

            if (appInfo == null || !appInfo.isAppInstalled()) {
                handleApplicationNotInstalled(appID);
            } else {
                GTLog.DBGPRINTF(16, TAG, "sendResponseUsingV2( " + appID + " ) : sending " + "\n");

                // The receiver's activity name is always set to IccActivity, whatever the side
                // channel returned.
                appInfo.setActivityName(IccActivity.class.getName());

                setIccManagerState(3);

                ResponseSendTask responseSendTask = new ResponseSendTask(appInfo, command, params, _sideChannel,sideChannelDataSentListener);
                Message message = Message.obtain();
                message.obj = responseSendTask;

                try {
                    _serviceMessenger.send(message);
                } catch (RemoteException e) {
                    setIccManagerState(0);
                    GTLog.DBGPRINTF(12, TAG, "sendResponseUsingV2( " + appID + " ) Sending Exception: "
                            + e.toString() + "\n");
                    throw new GTServicesException(GTServicesException.Code.SERVICES_GENERAL);
                }
            }
        }
    }

    /**
     * Public send entry: application, serviceID, version and method are required, and a service
     * client listener must be set, because replies and errors are delivered to it.
     */
    public synchronized String sendTo(String application, String serviceID, String version, String method, Bundle params,
            String attachments[], ForegroundOption inForeground) throws GTServicesException {
        String requestID = null;
        if ((application == null) || (serviceID == null) || (version == null) || (method == null)) {
            throw new GTServicesException(GTServicesException.Code.SERVICES_INVALID_PARAMS);
        } else if (_serviceClientListener == null) {
            throw new GTServicesException(GTServicesException.Code.SERVICES_NOT_ALLOWED);
        }
        if (InterDeviceUtils.isInterDeviceAddress(application)) {
            requestID = _interDeviceManager.sendTo_interDevice(application, serviceID, version, method, params,
                    attachments, inForeground);
        } else {
            requestID = sendTo_intraDevice(application, serviceID, version, method, params, attachments, inForeground);
        }
        return requestID;
    }

    /**
     * Registers the client listener notified about activation delegation
     * responses.
     * 
     * @param actClientListener
     *            the listener.
     */
    public void setActivationDelegationClientListener(
            ActivationDelegationClientListener actClientListener)
            throws ListenerAlreadySetException {

        GTLog.DBGPRINTF(16, TAG, "setActivationDelegationClientListener(): listener: " + actClientListener + "\n");
        if (_actDelegClientListener != null) {
            throw new ListenerAlreadySetException();
        }

        _actDelegClientListener = actClientListener;
    }

    /**
     * Registers the server listener notified about activation requests.
     * 
     * @param actServerListener
     *            the listener.
     */
    public void setActivationDelegationServerListener(
            ActivationDelegationServerListener actServerListener)
            throws ListenerAlreadySetException {

        GTLog.DBGPRINTF(16, TAG, "setActivationDelegationServerListener(): listener: " + actServerListener + "\n");
        if (_actDelegServerListener != null) {
            throw new ListenerAlreadySetException();
        }

        _actDelegServerListener = actServerListener;
    }

    /**
     * Registers the client listener notified about certificate signing
     * responses.
     * 
     * @param csrClientListener
     *            the listener.
     */
    public void setCertificateSigningRequestClientListener(
            CertificateSigningRequestClientListener csrClientListener)
            throws ListenerAlreadySetException {

        GTLog.DBGPRINTF(16, TAG, "setCertificateSigningRequestClientListener(): listener: " + csrClientListener
                + "\n");
        if (_csrClientListener != null) {
            throw new ListenerAlreadySetException();
        }

        _csrClientListener = csrClientListener;
    }

    /**
     * Registers the server listener notified about certificate signing
     * requests.
     * 
     * @param csrServerListener
     *            the listener.
     */
    public void setCertificateSigningRequestServerListener(
            CertificateSigningRequestServerListener csrServerListener)
            throws ListenerAlreadySetException {

        GTLog.DBGPRINTF(16, TAG, "setCertificateSigningRequestServerListener(): listener: " + csrServerListener
                + "\n");
        if (_csrServerListener != null) {
            throw new ListenerAlreadySetException();
        }

        _csrServerListener = csrServerListener;
    }

    /**
     * This method is used by the client application so that when Auth
     * delegation occurs the client can be notified
     * 
     * @param authDelClientListener
     *            the listener.
     */
    public void setClientAuthDelegationListener(
            AuthDelegationClientEventsListener authDelClientListener)
            throws ListenerAlreadySetException {

        GTLog.DBGPRINTF(16, TAG, "setClientAuthDelegationListener(): listener: " + authDelClientListener + "\n");
        if (_authDelegClientListener != null) {
            throw new ListenerAlreadySetException();
        }

        _authDelegClientListener = authDelClientListener;
    }

    public void setFeatureSetBridge(FeatureSetBridge featureSetBridge) {
        this.featureSetBridge = featureSetBridge;
    }

    public void setGDWearInterDeviceManager(InterDeviceManager manager) {
        _interDeviceManager = manager;
    }

    /**
     * Changes the shared state under the state lock and posts one IccManagerStateUpdateTask per
     * registered listener to the service thread, so listeners are called there and not on the
     * calling thread. A failed post is logged and the other listeners are still tried.
     */
    public void setIccManagerState(int state) {
        GTLog.DBGPRINTF(16, TAG, " setIccManagerState() IN" + "\n");

        synchronized (ICC_MANAGER_STATE_LOCK) {
            _state.setState(state);

            Iterator<IccManagerStateListener> listenerIter = _stateListeners.iterator();
            while (listenerIter.hasNext()) {
                IccManagerStateUpdateTask updateTask = new IccManagerStateUpdateTask(listenerIter.next(),
                        _state);
                Message message = Message.obtain();
                message.obj = updateTask;

                try {
                    _serviceMessenger.send(message);
                } catch (RemoteException e) {
                    GTLog.DBGPRINTF(12, TAG,
                            "setIccManagerState Queuing updateState TaskSending Exception: " + e.toString() + "\n");
                }
            }
        }

        GTLog.DBGPRINTF(16, TAG, " setIccManagerState() OUT" + "\n");
    }

    public void setIccRequestQueue(IccRequestQueue iccRequestQueue2) {
        _iccRequestQueue = iccRequestQueue2;
    }

    public void setMigrationResponseHandler(AuthDelMigrationResponseHandler migrationResponseHandler) {
        this.migrationResponseHandler = migrationResponseHandler;
    }

    public void setMigrationstartListener(AuthDelegationMigrationListener authDelMigrationListener) {
        _authDelMigrationListener = authDelMigrationListener;
    }

    public void setReauthClientListener(ReauthClientListener reauthClientListener)
		    throws ListenerAlreadySetException {
		GTLog.DBGPRINTF(16, TAG, "setReauthClientListener(): listener: " + reauthClientListener + "\n");
		if (_reauthClientListener != null) {
		    throw new ListenerAlreadySetException();	
		}
		_reauthClientListener = reauthClientListener;
    }
    
    public void setReauthServerListener(ReauthServerListener reauthServerListener)
    		throws ListenerAlreadySetException {
        GTLog.DBGPRINTF(16, TAG, "setReauthServerListener(): listener: " + reauthServerListener + "\n");
        if (_reauthServerListener != null) {
            throw new ListenerAlreadySetException();
        }
        _reauthServerListener = reauthServerListener;
    }

    /**
     * This method is used by the server application so that when auth
     * delegation occurs the server can be responded via callback.
     * 
     * @param authDelServerListener
     *            the listener.
     */
    public void setServerAuthDelegationListener(
            AuthDelegationServerEventsListener authDelServerListener)
            throws ListenerAlreadySetException {

        GTLog.DBGPRINTF(16, TAG, "setServerAuthDelegationListener(): listener: " + authDelServerListener + "\n");
        if (_authDelegServerListener != null) {
            throw new ListenerAlreadySetException();
        }

        _authDelegServerListener = authDelServerListener;
    }

    /**
     * Sets the ServiceClientListener.
     * 
     * @param listener
     *            listener.
     * @throws ListenerAlreadySetException
     */
    public void setServiceClientListener(final ServiceClientListener listener) throws ListenerAlreadySetException {
        if (_serviceClientListener != null) {
            throw new ListenerAlreadySetException();
        }
        _serviceClientListener = listener;
    }

    /**
     * This method is used by the server application so that when a connection
     * request occurs the server can be responded via callback.
     * 
     * @param listener
     *            the listener.
     */

    public void setServiceListener(final ServiceListener listener) throws ListenerAlreadySetException {
        if (_serviceListener != null) {
            throw new ListenerAlreadySetException();
        }
        _serviceListener = listener;
    }

    public void setSideChannelService(SideChannelSignallingServiceImpl sideChannelService) {
        _sideChannel = sideChannelService;
    }

    /**
     * Clears both queues, closes every connected socket, removes each connection with its DH
     * container by peer ID, and finally empties the registry.
     */
    public synchronized void shutDownICC() {
        GTLog.DBGPRINTF(16, TAG, "shutDownICC()" + "\n");

        // clear any pending requests
        clearQueues();

        Map<String, IccConnection> connections = IccConnectionRegistrar.getInstance();
        for (Map.Entry<String, IccConnection> entry : connections.entrySet()) {
            IccConnection connection = entry.getValue();

            if (connection.isSocketConnected()) {
                connection.close();
            }
            removeConnection(connection.getPeerId());
        }
        connections.clear();
    }

    public void setOnSideChannelDataSentListener(OnSideChannelDataSentListener sideChannelDataSentListener2) throws ListenerAlreadySetException {
        if(sideChannelDataSentListener != null) {
            throw new ListenerAlreadySetException();
        }

        sideChannelDataSentListener = sideChannelDataSentListener2;
    }

    /**
     * Drains the queues once per run. A request or reply is dropped after a successful send, after
     * one retry following SERVICES_IN_USE, or after one FRONT retry following a background failure
     * with a recorded front request. Any other failure reports an error, removes the connection
     * and stops that loop, so the remaining entries stay queued.
     */
    class QueueProcessor extends Thread {
        @Override
        public void run() {
            // This flag is what processPendingRequests checks. It is set before the thread starts
            // and again once it is running, and cleared at the end of run().
            requestQueueProcessingNow = true;
            List<IccRequestObject> processed = new ArrayList<IccRequestObject>();
            // The count is fixed at the start, so entries added during the run wait for a later
            // run.
            for (int i = 0, count = pendingRequests.size(); i < count; i++) {
                GTLog.DBGPRINTF(16, TAG, "queueProcessor:run()" + "\n");
                IccRequestObject requestObject = pendingRequests.get(i);
                ForegroundOption front = ForegroundOption.createFromOrdinal(requestObject.front);
                try {
                    sendRequestTo(requestObject.appID, requestObject.requestID, requestObject.serviceID,
                            requestObject.version, requestObject.method, requestObject.params, requestObject.attachments, front);
                    processed.add(requestObject);
                } catch (GTServicesException e) {
                    // A busy peer gets one retry after 5 seconds; the request is marked processed
                    // whether or not the retry works.
                    if (e.getMajor() == GTServicesException.Code.SERVICES_IN_USE) {
                        try {
                            GTLog.DBGPRINTF(16, TAG, "queueProcessor:replyTo retrying" + "\n");
                            Thread.sleep(5000);
                            sendRequestTo(requestObject.appID, requestObject.requestID, requestObject.serviceID,
                                    requestObject.version, requestObject.method, requestObject.params, requestObject.attachments, front);
                            GTLog.DBGPRINTF(16, TAG, "*** queueProcessor schedule retry success ***\n");
                        } catch (Throwable t) {
                            GTLog.DBGPRINTF(16, TAG, "*** queueProcessor schedule retry fail ***\n");
                        }
                        processed.add(requestObject);
                    } else if (e.getMajor() == GTServicesException.Code.SERVICES_SENDING_APP_IN_BACKGROUND) {
                        // Without a recorded front request there is nothing to retry, so the
                        // client listener gets an error and the loop stops.
                        String appID = isPendingFrontRequest(requestObject.requestID);
                        if (appID == null) {
                            sendLocalIccErrorMessage(true, requestObject.appID,
                                    "error sending request: " + e.getMessage());
                            removeConnection(requestObject.appID);
                            break;
                        }
                        try {
                            GTLog.DBGPRINTF(16, TAG, "queueProcessor:bringtoFront retrying" + "\n");
                            Thread.sleep(1000);
                            // After a 1-second pause a FRONT is sent to the app recorded for this
                            // request, with the dead-request purge off. The request counts as
                            // processed whatever happens.
                            sendRequestUsingV2(appID, null, false, false, true, null, IccCommand.FRONT, null, false);
                        } catch (Throwable t) {
                            GTLog.DBGPRINTF(16, TAG, "*** queueProcessor schedule bringtoFront fail ***");
                        }
                        processed.add(requestObject);
                    } else {
                        GTLog.DBGPRINTF(12, TAG, "queueProcessor:sendTo caught exception: " + e.getMessage() + " "
                                + e + "\n");
                        sendLocalIccErrorMessage(true, requestObject.appID, "error sending request: " + e.getMessage());
                        removeConnection(requestObject.appID);
                        break;
                    }
                } catch (Exception e) {
                	GTLog.DBGPRINTF(13, TAG, "*** throwable not GTServicesException ***");
                }

            }
            
            // Updating Queue locally
            pendingRequests.removeAll(processed);
            GTLog.DBGPRINTF(12, TAG, "queueProcessor:count after clear" + pendingRequests.size() + "\n");

            List<IccResponseObject> processedResponses = new ArrayList<IccResponseObject>();
            // Replies follow the same rules as requests, but unrecoverable failures go to the
            // service listener, since this side was the server.
            for (int i = 0, count = pendingResponses.size(); i < count; i++) {
                IccResponseObject requestObject = pendingResponses.get(i);
                ForegroundOption front = ForegroundOption.createFromOrdinal(requestObject.front);
                try {
                    sendReplyTo(requestObject.appID, requestObject.result, front, requestObject.attachments, requestObject.requestID);
                    processedResponses.add(requestObject);
                } catch (GTServicesException e) {
                    if (e.getMajor() == GTServicesException.Code.SERVICES_IN_USE) {
                        try {
                            GTLog.DBGPRINTF(16, TAG, "queueProcessor:replyTo retrying" + "\n");
                            Thread.sleep(5000);
                            sendReplyTo(requestObject.appID, requestObject.result, front, requestObject.attachments,
                                    requestObject.requestID);
                        } catch (Throwable t) {
                        }
                        processedResponses.add(requestObject);
                    } else if (e.getMajor() == GTServicesException.Code.SERVICES_SENDING_APP_IN_BACKGROUND) {
                        GTLog.DBGPRINTF(16, TAG, "queueProcessor:SERVICES_SENDING_APP_IN_BACKGROUND" + "\n");
                        String appID = isPendingFrontRequest(requestObject.requestID);
                        if (appID == null) {
                            sendLocalIccErrorMessage(true, requestObject.appID,
                                    "error sending request: " + e.getMessage());
                            removeConnection(requestObject.appID);
                            break;
                        }
                        try {
                            GTLog.DBGPRINTF(16, TAG, "queueProcessor:bringtoFront retrying" + "\n");
                            Thread.sleep(1000);
                            sendRequestUsingV2(appID, null, false, false, true, null, IccCommand.FRONT, null, false);
                        } catch (Throwable t) {
                            GTLog.DBGPRINTF(16, TAG, "*** queueProcessor schedule bringtoFront fail ***");
                        }
                        processedResponses.add(requestObject);
                    } else {
                        GTLog.DBGPRINTF(12, TAG, "queueProcessor:replyTo caught exception: " + e + "msg: " + e.getMessage()
                                + " " + e + "\n");
                        sendLocalIccErrorMessage(false, requestObject.appID,
                                "error sending response: " + e.getMessage());
                        removeConnection(requestObject.appID);
                        break;
                    }
                }
            }
            // Updating Queue locally
            pendingResponses.removeAll(processedResponses);
            // Cleared last, so processPendingRequests can start a new run that picks up whatever
            // is still queued.
            requestQueueProcessingNow = false;
        }
    }
}
