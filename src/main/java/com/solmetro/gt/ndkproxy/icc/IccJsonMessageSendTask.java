/*
 * Sends one prepared JSON message and its attachments over an IccConnection when run, turning a
 * non-zero send result into a GTServicesException that run only logs.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.icc.GTServicesException;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.utils.LogUtils;

import org.json.JSONObject;

public class IccJsonMessageSendTask implements Runnable {
	private IccConnection connection;
	private JSONObject message;
	private static final String TAG = "IccJsonMessageSendTask";
	private String[] attachments;

	IccJsonMessageSendTask(IccConnection connection, JSONObject message, String[] attachments) {
		this.connection = connection;
		this.message = message;
		this.attachments = attachments;
	}

	/**
	 * connection.send returns 0 on success; 503 maps to SERVICES_IN_USE and every other code to
	 * SERVICES_GENERAL.
	 */
	private void sendIccJsonMessage() throws GTServicesException {
		final int rc = connection.send(message, attachments);
		switch (rc) {
		case 0:
			break;
		case 503:
			GTLog.DBGPRINTF(12, TAG, "sendRequestTo() service in use\n");
			throw new GTServicesException(GTServicesException.Code.SERVICES_IN_USE);
		default:
			GTLog.DBGPRINTF(12, TAG, "sendRequestTo() connection.send failed code=" + rc + "\n");
			throw new GTServicesException(GTServicesException.Code.SERVICES_GENERAL);
		}
	}

	@Override
	public void run() {
		GTLog.DBGPRINTF(16, TAG, "IccJsonMessageSendTask IN\n");
		// The exception is logged and swallowed, so a failed send never propagates out of run.
		try {
			sendIccJsonMessage();
		} catch (GTServicesException e) {
			GTLog.DBGPRINTF(12, "Exception occured while sending ICC message");
			LogUtils.logStackTrace(e);
		}
		GTLog.DBGPRINTF(16, TAG, "IccJsonMessageSendTask OUT\n");
	}
}
