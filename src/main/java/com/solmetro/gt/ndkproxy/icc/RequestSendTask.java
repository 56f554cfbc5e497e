/*
 * Sends one ICC command to another app over the side channel and records the outcome in the shared
 * IccManager state. run reloads the app info for ACT_REQ to a v2.1 service, then seeds an
 * annotation map with the request id and a timestamp. It fills that map by command kind. Requests
 * gather a certificate, an enterprise user number and a fresh DH public key. Responses copy the
 * caller's params, and stream pushes attach certificates and a server port. If a preparation step
 * returns false, run stops without sending. After a send, onMessageSent notifies the listeners and
 * sets the manager state to 4 or 0.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.containercomms.invoke.SideChannelSignallingServiceImpl;
import com.solmetro.gt.icc.AuthDelegationClientEventsListener;
import com.solmetro.gt.icc.GTInteger;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.icc.IccCommandManager;
import com.solmetro.gt.icc.IccProtocol;
import com.solmetro.gt.icc.IccVersion;
import com.solmetro.gt.icc.OnSideChannelDataSentListener;
import com.solmetro.gt.icc.ServiceClientListener;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.util.ByteArrayBuffer;
import com.solmetro.gt.utils.IccAppInfo;
import com.solmetro.gt.utils.PackageManagerUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class RequestSendTask implements Runnable {

  private static final String TAG = "RequestSendTask";

  /**
   * Replaced in run for ACT_REQ to a v2.1 service, so every later read uses the reloaded info.
   */
  private IccAppInfo appInfo;
  private IccCommand command;
  private String requestId;
  private boolean shouldConnect;
  private boolean shouldAuthorize;

  /**
   * Caller-supplied extras merged into the annotations for request and response commands; may be
   * null.
   */
  private Map<String, Object> params;

  private SideChannelSignallingServiceImpl sideChannel;
  private ServiceClientListener clientListener;
  private AuthDelegationClientEventsListener authListener;
  private OnSideChannelDataSentListener sideChannelDataSentListener;

  /**
   * Only stores its arguments; all work happens in run, on whatever thread executes this task.
   */
  public RequestSendTask(final IccAppInfo appInfo, IccCommand command, String requestId, boolean shouldConnect, boolean shouldAuthorize, final Map<String, Object> params, final SideChannelSignallingServiceImpl sideChannel, final ServiceClientListener clientListener, final AuthDelegationClientEventsListener authListener, final OnSideChannelDataSentListener sideChannelDataSentListener) {
    this.appInfo = appInfo;
    this.shouldConnect = shouldConnect;
    this.shouldAuthorize = shouldAuthorize;
    this.params = params;
    this.sideChannel = sideChannel;
    this.clientListener = clientListener;
    this.authListener = authListener;
    this.sideChannelDataSentListener = sideChannelDataSentListener;
    this.command = command;
    this.requestId = requestId;

    GTLog.DBGPRINTF(16, TAG, "RequestSendTask IN\n");

  }

  /**
   * True only for ACT_REQ when the peer's recorded service version is exactly V2_1.
   */
  private boolean actReqOnIccV2_1() {
    return command == IccCommand.ACT_REQ && IccVersion.V2_1 == appInfo.getServiceVersion();
  }

  /**
   * Base entries every command carries. A later putAll of params with the same keys replaces them.
   */
  private Map<String, Object> initializeAnnotations() {
    Map<String, Object> annotations = new HashMap<String, Object>(4);
    annotations.put("requestId", requestId);
    annotations.put("timestampKey", System.currentTimeMillis());
    return annotations;
  }

  /**
   * Builds a new EnumSet on each call. These four commands set state 4 and are cached after a
   * successful send.
   */
  private boolean isReqCommand() {
    return EnumSet.of(IccCommand.CON_REQ, IccCommand.ACT_REQ, IccCommand.CSR_REQ, IccCommand.REAUTH_REQ).contains(command);
  }

  private boolean isRespCommand() {
    return EnumSet.of(IccCommand.ACT_RESP, IccCommand.CSR_RESP, IccCommand.REAUTH_RESP).contains(command);
  }

  private boolean isStreamPushCommand() {
    return command == IccCommand.STREAM_PUSH;
  }

  /**
   * The listener is told first, whatever the result. Result 1 with a request command, or with
   * FRONT to a v2.5 or v2.6 peer, sets state 4, caches the command and returns. Result 1
   * otherwise, or result 6, falls through to state 0 with no error. Any other result, for example
   * 3, sets state 0 and reports 3 to the auth listener.
   */
  private void onMessageSent(final int sendResult, final IccVersion iccVersion) {
    if (sideChannelDataSentListener != null) {
      sideChannelDataSentListener.onSideChannelDataSent(appInfo, sendResult);
    }

    if (sendResult == 1) {
      // Sent: requests wait for the other side's response
      if (isReqCommand() || shouldWaitForFrontResp(command, iccVersion)) {
        IccManager.getInstance().setIccManagerState(4);
        IccCommandManager.getInstance().cacheIntraCommandSent(command);
        return;
      }
    } else if (sendResult != 6) {
      IccManager.getInstance().setIccManagerState(0);

      if (authListener != null) {
        authListener.onAuthDelegationError(appInfo.getPackageName(), sendResult);
      }

      return;
    }

    IccManager.getInstance().setIccManagerState(0);
  }

  /**
   * No service name gives V1, and a name without a version gives V2. A valid version is used as
   * is. NEXT_VERSION maps to V2_6 and any other invalid value to V2.
   */
  private IccVersion otherApplicationIccVersion() {
    if (appInfo.getServiceName() == null) {
      return IccVersion.V1;
    }
    if (appInfo.getServiceVersion() == null) {
      return IccVersion.V2;
    }

    IccVersion iccVersion = appInfo.getServiceVersion();
    if (IccProtocol.isValidIccProtocolVersion(iccVersion)) {
      return iccVersion;
    } else {
      if (appInfo.getServiceVersion() == IccVersion.NEXT_VERSION) {
        return IccVersion.V2_6;
      } else {
        return IccVersion.V2;
      }
    }
  }

  /**
   * Params are merged first, so the entries put below override any same-named params. port holds
   * the enterprise user number from the connect step; -1 means none was obtained.
   */
  private boolean prepareToReqCommand(final String applicationName, final Map<String, Object> annotations) {
    if (params != null) {
      annotations.putAll(params);
    }

    int port = -1;
    // Default certificate bytes, sent when shouldConnect is set but no client listener exists to
    // supply one.
    byte[] serverCert = "myClientCert".getBytes();

    if (shouldConnect) {
      GTLog.DBGPRINTF(16, TAG, "run() should connect\n");

      // Looks up by application name or package; a missing connection is created and registered
      // before the listener is asked.
      IccConnection connection = IccManager.connectionForAppOrPackage(applicationName, appInfo.getPackageName());
      if (connection == null) {
        GTLog.DBGPRINTF(16, TAG, "run() CON_REQ: creating connection");

        connection = IccManager.getInstance().createAndAddConnection(applicationName, true);
      }

      if (clientListener != null) {
        GTLog.DBGPRINTF(16, TAG, "run() CON_REQ: getting information\n");

        ByteArrayBuffer serverCertData = new ByteArrayBuffer(1024);
        ByteArrayBuffer hostname = null;
        ByteArrayBuffer dsid = null;
        GTInteger enterpriseUserNumber = new GTInteger(-1);

        // hostname and dsid are passed as null; only the certificate buffer and the enterprise
        // user number are read back afterwards.
        boolean isReady = clientListener.onReadyToConnect(applicationName, serverCertData, hostname, dsid, enterpriseUserNumber);

        // A refusal resets the state to 0, reports error 4 and makes run return before anything is
        // sent.
        if (!isReady) {
          IccManager.getInstance().setIccManagerState(0);
          if (authListener != null) {
            authListener.onAuthDelegationError(appInfo.getPackageName(), 4);
          }
          return false;
        }

        serverCert = serverCertData.toByteArray();
        // Stored on the connection so a later STREAM_PUSH can send it as its clientCert.
        connection.clientCert = serverCert;

        port = enterpriseUserNumber.getValue();
      }

      annotations.put("clientCert", serverCert);
      annotations.put("enterpriseUserNumber", port);
    }

    if (shouldAuthorize) {
      GTLog.DBGPRINTF(16, TAG, "run() should authorize\n");

      // The auth listener is asked only when port is still -1. That happens with no connect step,
      // with no client listener, or when the listener returned -1. Its defaults are 0 and -1.
      if (port == -1 && authListener != null) {
        GTInteger enterpriseUserNumber = new GTInteger(0);
        GTInteger migratedFromEUN = new GTInteger(-1);

        authListener.onReadyToSendAuthDelegationRequest(enterpriseUserNumber, migratedFromEUN);
        annotations.put("enterpriseUserNumber", enterpriseUserNumber.getValue());
        annotations.put("migratedFrom", migratedFromEUN.getValue());
      }

      // Every authorizing request gets a new key pair. The app's previous container moves to the
      // backup store, replacing any older backup, and the new one becomes current.
      GTContainerCrypto dHContainer = new GTContainerCrypto();

      GTContainerCrypto previous = IccManager.getInstance().getDHStore().get(applicationName);
      if (previous != null) {
        IccManager.getInstance().getDHStoreBackup().put(applicationName, previous);
      }
      IccManager.getInstance().getDHStore().put(applicationName, dHContainer);

      annotations.put("serverPublic", dHContainer.getPublicKey());
    }

    return true;
  }

  /**
   * Needs an existing connection, found by application name only, and a client listener. Without
   * either, it sets state 0 and returns false, so nothing is sent.
   */
  private boolean prepareToStreamPushCommand(final String applicationName, final Map<String, Object> annotations) {
    GTLog.DBGPRINTF(16, TAG, "run() STREAM_PUSH\n");

    IccConnection connection = IccManager.connectionForApp(applicationName);
    if (connection == null) {
      GTLog.DBGPRINTF(16, TAG, "run() STREAM_PUSH no connection object !!!\n");
    } else if (clientListener != null) {
      GTLog.DBGPRINTF(16, TAG, "run() STREAM_PUSH: getting information\n");

      ByteArrayBuffer serverCert = new ByteArrayBuffer(1024);
      ByteArrayBuffer hostname = null;
      ByteArrayBuffer dsid = null;
      GTInteger enterpriseUserNumber = new GTInteger(-1);

      boolean isReady = clientListener.onReadyToConnect(applicationName, serverCert, hostname, dsid, enterpriseUserNumber);

      if (!isReady) {
        IccManager.getInstance().setIccManagerState(0);
        if (authListener != null) {
          authListener.onAuthDelegationError(appInfo.getPackageName(), 4);
        }
        return false;
      }

      byte[] serverCertData = serverCert.toByteArray();
      connection.serverCert = serverCertData;

      annotations.put("clientCert", connection.clientCert);
      annotations.put("serverCert", serverCertData);

      int port;
      // Reuses the port of an already connected socket; otherwise it starts a server and sends the
      // new port.
      if (!connection.isSocketConnected()) {
        boolean result = connection.createServer();

        // A failed server start still returns true, so the command is sent with certificates but
        // no port entry.
        if (!result) {
          GTLog.DBGPRINTF(16, TAG, "run(): failed to create server for stream push\n");
          return true;
        }

        port = connection.getPort();

        GTLog.DBGPRINTF(16, TAG, "run(): created server for stream push on port: " + port + "\n");
      } else {
        port = connection.getPort();
        GTLog.DBGPRINTF(16, TAG, "run(): returning port of previous created socket: " + port + "\n");
      }

      annotations.put("port", port);

      return true;
    }

    IccManager.getInstance().setIccManagerState(0);
    return false;
  }


  /**
   * Only FRONT to a V2_5 or V2_6 peer waits for a reply the way a request does.
   */
  private boolean shouldWaitForFrontResp(IccCommand command, IccVersion iccVersion){
    return command == IccCommand.FRONT && 
      (iccVersion == IccVersion.V2_5 || iccVersion == IccVersion.V2_6);
  }

  @Override
  public void run() {
    GTLog.DBGPRINTF(16, TAG, "run() IN\n");

    if (actReqOnIccV2_1()) {
      GTLog.DBGPRINTF(16, TAG, "ACT_REQ to a ICC v2.1 app, so force compatibility mode\n");

      // Reloads the app info by catalogue ID. The new object supplies the application name,
      // package and version for everything below.
      appInfo = PackageManagerUtils.isAppInstalled(appInfo.getCatalogueNativeID(), true);
    }
    String applicationName = appInfo.getApplicationName();

    Map<String, Object> annotations = initializeAnnotations();

    GTLog.DBGPRINTF(16, TAG, "run() " + command + "\n");

    // Commands that are neither requests, responses nor STREAM_PUSH, such as FRONT, go out with
    // only the request id and timestamp.
    if (isReqCommand()) {
      if (!prepareToReqCommand(applicationName, annotations))
        return;
    } else if (isRespCommand()) {
      if (params != null) {
        annotations.putAll(params);
      }
    } else if (isStreamPushCommand()) {
      if (!prepareToStreamPushCommand(applicationName, annotations))
        return;
    }

    // Records reply routing on the connection, if one exists, using the application name both as
    // the app and as the reply target.
    IccConnection connection = IccManager.connectionForAppOrPackage(applicationName, appInfo.getPackageName());
    if (connection != null) {
      connection.setReplyData(applicationName, appInfo.getPackageName(), applicationName);
    }

    IccVersion iccVersion = otherApplicationIccVersion();
    // Sends on channel "sc2" with the chosen peer version. onMessageSent then uses the same
    // version to decide whether FRONT waits.
    int sendResult = sideChannel.sendSideChannelData(applicationName, appInfo, "sc2", iccVersion, command, annotations);

    GTLog.DBGPRINTF(16, TAG, "run(): data sent. Result: " + sendResult + "\n");

    onMessageSent(sendResult, iccVersion);
  }
}
