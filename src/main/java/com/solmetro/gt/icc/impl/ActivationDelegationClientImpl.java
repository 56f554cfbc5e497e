package com.solmetro.gt.icc.impl;

import com.solmetro.gt.icc.ActivationDelegationClient;
import com.solmetro.gt.icc.ActivationDelegationClientListener;
import com.solmetro.gt.icc.GTServicesException;
import com.solmetro.gt.icc.ListenerAlreadySetException;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.utils.LogUtils;

import java.util.LinkedList;

/**
 * Forwards activation requests to an IccManager. Requests made before a manager is set are kept in
 * arrival order and sent by setIccManager.
 */
public final class ActivationDelegationClientImpl implements ActivationDelegationClient {

	private static final String TAG = "ActivationDelegationClientImpl";
	private IccManager _iccManager = null;
	private ActivationDelegationClientListener _listener = null;
	
	private final class ActivationRequest {
		public String userId;
		public String appVersion;
		public String deviceId;
		public String activationCode;
		public String serverUrl;
		public String token;
		
		public  ActivationRequest(String aUserId,String aAppVersion,
								  String aDeviceId,String aActivationCode,
								  String aServerUrl,String aToken) {
			userId = aUserId; appVersion = aAppVersion;
			deviceId = aDeviceId; activationCode = aActivationCode;
			serverUrl = aServerUrl; token = aToken;
		}
	}
	
	/**
	 * Holds requests made while no IccManager was set, oldest first. setIccManager empties it.
	 */
	private LinkedList<ActivationRequest> pendingRequests;

	
	/**
	 * Constructor: initializes activation request pending list
	 */
	public ActivationDelegationClientImpl() {
		GTLog.DBGPRINTF(16, TAG, "ActivationDelegationClientImpl() IN\n");
		
		pendingRequests = new LinkedList<ActivationRequest>();
			
		GTLog.DBGPRINTF(16, TAG, "ActivationDelegationClientImpl() OUT\n");
	}
	
	/**
	 * Sends an activation request through the IccManager, or queues it
	 * until an IccManager has been set.
	 * 
	 * @throws GTServicesException if the IccManager fails to send the request
	 */
	@Override
	synchronized public void sendActivationRequest(String userId,String appVersion,
									  String deviceId,String activationCode,
									  String serverUrl,String token) throws GTServicesException {
		GTLog.DBGPRINTF(16, TAG, "sendActivationRequest( " + userId + " ) IN\n");
		
		// With a manager present the request goes out at once. A send failure is logged with its
		// stack trace and rethrown to the caller.
		if (_iccManager != null) {
			GTLog.DBGPRINTF(16, TAG, " sendActivationRequest() processing right away\n");
			
			try {
				_iccManager.sendActRequest(userId,appVersion,
						deviceId,activationCode,
						serverUrl,token,null,null);
			} catch (GTServicesException ex) {
				GTLog.DBGPRINTF(12, TAG, " sendActivationRequest() GTServicesException:\n");
				LogUtils.logStackTrace(ex);
				throw ex;
			}				
		} else {
			GTLog.DBGPRINTF(16, TAG, " sendActivationRequest() saving for later processing\n");
			
			// no IccManager yet, so the request is sent once one is set
			pendingRequests.add(new ActivationRequest(userId,appVersion,
					  								  deviceId,activationCode,
					  								  serverUrl,token));			
		}
		
		GTLog.DBGPRINTF(16, TAG, "sendActivationRequest() OUT\n");
	}
	
	/**
	 * used to pass an IccManager to the ActivationDelegationClient,
	 * and (starting processing any pending activation requests) 
	 * 
	 * @param iccmgr - the IccManager with which this ActivationDelegationClient
	 * is to be associated
	 * 
	 */
	synchronized public void setIccManager(IccManager iccmgr) {
		GTLog.DBGPRINTF(16, TAG, "setIccManager(" + iccmgr +") IN\n");
		
		_iccManager = iccmgr;
		try { 
			// Hands over whatever listener was set earlier, which may be null. If the manager
			// already holds a listener, the exception is only logged and the queued requests are
			// still sent.
			_iccManager.setActivationDelegationClientListener(_listener); 
		} catch (ListenerAlreadySetException ex) {
			GTLog.DBGPRINTF(12, TAG, " setIccManager() exception " + ex.getMessage() + "\n");
		}
		
		// Queued requests go out in the order they were made. Each one is removed before sending,
		// so a failed send is not retried.
		while(!pendingRequests.isEmpty()) {
			ActivationRequest req = pendingRequests.remove();
			
			GTLog.DBGPRINTF(16, TAG, " setIccManager() processing queued act req: " + req.userId + "\n");
			try {
				_iccManager.sendActRequest(req.userId,req.appVersion,
						req.deviceId,req.activationCode,
						req.serverUrl,req.token,null,null);
			} catch (GTServicesException ex) {
				GTLog.DBGPRINTF(12, TAG, "setIccManager() Exception: " + ex.getMessage() + "\n");
				// A queued request has no caller left to throw to, so its failure reaches the
				// listener as a callback with a false status. With no listener set, the failure is
				// only logged.
				if (_listener != null) {
					// report the failed queued request to the listener
					_listener.onActivationDelegationResponse(0,null,null,null,req.userId,req.userId,false);
				}
			}					
		}
		
		GTLog.DBGPRINTF(16, TAG, "setIccManager() OUT\n");
	}

	/**
	 * sets the listener for ActivationDelegationClientListener.onActivationDelegationResponse callbacks
	 * 
	 * @param listener - the listener which implements ActivationDelegationClientListener 
	 * 
	 * @throws ListenerAlreadySetException  can only set the listener once
	 */
	@Override
	synchronized public void setListener(ActivationDelegationClientListener listener) throws ListenerAlreadySetException {
		GTLog.DBGPRINTF(16, TAG, "setListener(" + listener + ")\n");
		// Once a non-null listener is stored, every later call throws.
		if(_listener != null) throw new ListenerAlreadySetException();
		_listener = listener;
		// If the manager came first, it gets the listener now. Otherwise setIccManager passes it
		// on.
		if (_iccManager != null ) { 
			try { 
				_iccManager.setActivationDelegationClientListener(listener); 
			} 
			catch (ListenerAlreadySetException ex) {
				GTLog.DBGPRINTF(12, TAG, "setListener setIccManager() exception " + ex.getMessage() + "\n");
			}
		}
	} 
}
