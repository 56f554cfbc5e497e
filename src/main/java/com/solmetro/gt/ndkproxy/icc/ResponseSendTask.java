package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.containercomms.invoke.SideChannelSignallingServiceImpl;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.icc.IccVersion;
import com.solmetro.gt.icc.OnSideChannelDataSentListener;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.utils.IccAppInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends one ICC response over the side channel on the service thread. A response awaits no
 * answer, so whatever the send result the IccManager goes back to state 0.
 */
public final class ResponseSendTask implements Runnable {

  private static final String TAG = "ResponseSendTask";

  private final IccAppInfo appInfo;
  private final IccCommand command;
  private final Map<String, Object> params;
  private final SideChannelSignallingServiceImpl sideChannel;
  private final OnSideChannelDataSentListener sideChannelDataSentListener;

  public ResponseSendTask(final IccAppInfo appInfo, IccCommand command, final Map<String, Object> params, final SideChannelSignallingServiceImpl sideChannel, final OnSideChannelDataSentListener sideChannelDataSentListener) {
    this.appInfo = appInfo;
    this.command = command;
    this.params = params;
    this.sideChannel = sideChannel;
    this.sideChannelDataSentListener = sideChannelDataSentListener;
  }

  /**
   * Same rule as for requests: no service name gives V1, a name with no version gives V2.
   */
  private IccVersion otherApplicationIccVersion() {
    if (appInfo.getServiceName() == null) {
      return IccVersion.V1;
    }
    if (appInfo.getServiceVersion() == null) {
      return IccVersion.V2;
    }
    return appInfo.getServiceVersion();
  }

  @Override
  public void run() {
    GTLog.DBGPRINTF(16, TAG, "run() " + command + "\n");

    Map<String, Object> annotations = new HashMap<String, Object>();
    if (params != null) {
      annotations.putAll(params);
    }

    String applicationName = appInfo.getApplicationName();
    int sendResult = sideChannel.sendSideChannelData(applicationName, appInfo, "sc2", otherApplicationIccVersion(), command, annotations);

    GTLog.DBGPRINTF(16, TAG, "run(): data sent. Result: " + sendResult + "\n");

    if (sideChannelDataSentListener != null) {
      sideChannelDataSentListener.onSideChannelDataSent(appInfo, sendResult);
    }
    IccManager.getInstance().setIccManagerState(0);
  }
}
