/*
 * Forwards activation responses to an IccManager and passes the registered
 * ActivationDelegationServerListener on to that manager. The listener and the manager may be set
 * in either order: setIccManager passes the listener held at that moment, and setListener forwards
 * a new listener only when a manager is already present. Responses are sent at once with no queue,
 * so setIccManager must have run before sendActivationResponse is called.
 */
package com.solmetro.gt.icc.impl;

import com.solmetro.gt.icc.ActivationDelegationServer;
import com.solmetro.gt.icc.ActivationDelegationServerListener;
import com.solmetro.gt.icc.GTServicesException;
import com.solmetro.gt.icc.ListenerAlreadySetException;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.utils.LogUtils;

public final class ActivationDelegationServerImpl implements ActivationDelegationServer {

    private static final String TAG = "ActivationDelegationServerImpl";
	/**
	 * Null until setIccManager runs; sendActivationResponse needs it to be set.
	 */
	private IccManager _iccManager = null;
	/**
	 * Set at most once, through setListener.
	 */
	private ActivationDelegationServerListener _listener = null;
	
	public ActivationDelegationServerImpl() { 
		GTLog.DBGPRINTF(16, TAG, "ActivationDelegationServerImpl() IN\n");
			
		GTLog.DBGPRINTF(16, TAG, "ActivationDelegationServerImpl() OUT\n");
	}
	
	@Override
	public void sendActivationResponse(String userName,int returnCode,
			String s0,String s1,String s2) throws GTServicesException {
		GTLog.DBGPRINTF(16, TAG, " sendActivationResponse() processing right away\n");
		
		try {
			// Sent right away because nothing is queued on this side; the user name, return code
			// and three strings are passed through unchanged.
			_iccManager.sendActResponse(userName,returnCode,s0,s1,s2);
		} catch (GTServicesException ex) {
			GTLog.DBGPRINTF(12, TAG, " sendActivationResponse() GTServicesException:\n");
			LogUtils.logStackTrace(ex);
			// Rethrown after logging so the caller sees the failure.
			throw ex;
		}
		
	}

	/**
	 * used to pass an IccManager to the ActivationDelegationServer
	 * 
	 * @param iccmgr - the IccManager with which this ActivationDelegationServer
	 * is to be associated
	 * 
	 */
	synchronized public void setIccManager(IccManager iccmgr) {
		GTLog.DBGPRINTF(16, TAG, "setIccManager(" + iccmgr +") IN\n");
		
		_iccManager = iccmgr;
		try { 
			// Passes the listener held now, which is still null if setListener has not run; a
			// later setListener call then forwards the real one.
			_iccManager.setActivationDelegationServerListener(_listener); 
		} catch (ListenerAlreadySetException ex) {
			// A manager that already has a listener rejects this one; the failure is only logged
			// and the method carries on.
			GTLog.DBGPRINTF(12, TAG, "setIccManager() exception " + ex.getMessage() + "\n");
		}
		
		GTLog.DBGPRINTF(16, TAG, "setIccManager() OUT\n");
	}

	
	/**
	 * sets the listener for ActivationDelegationServerListener callbacks
	 * 
	 * @param listener - the listener which implements ActivationDelegationServerListener 
	 * 
	 * @throws ListenerAlreadySetException  can only set the listener once
	 */
	@Override
	synchronized public void setListener(ActivationDelegationServerListener listener) throws ListenerAlreadySetException {
		// Rejects any second call, even one that passes the same listener.
		if(_listener != null) throw new ListenerAlreadySetException();
		_listener = listener;	
		// Forwards only when a manager exists; otherwise setIccManager hands the stored listener
		// over when it is called.
		if (_iccManager != null ) { 
			try { 
				_iccManager.setActivationDelegationServerListener(listener); 
			} 
			catch (ListenerAlreadySetException ex) {
				GTLog.DBGPRINTF(12, TAG, "setListener setIccManager() exception " + ex.getMessage() + "\n");
			}
		}
	} 
}
