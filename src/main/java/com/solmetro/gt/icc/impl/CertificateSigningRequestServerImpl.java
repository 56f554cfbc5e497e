/*
 * Sends CSR responses through an IccManager and relays the server-side listener to it. Responses
 * are sent at once with no queue, so setIccManager must have run before sendCSRResponse is called.
 * The listener and the manager may be set in either order: setIccManager passes the listener held
 * at that moment, and setListener forwards a new listener only when a manager already exists.
 */
package com.solmetro.gt.icc.impl;

import com.solmetro.gt.icc.CertificateSigningRequestServer;
import com.solmetro.gt.icc.CertificateSigningRequestServerListener;
import com.solmetro.gt.icc.GTServicesException;
import com.solmetro.gt.icc.ListenerAlreadySetException;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.utils.LogUtils;

/**
 * CSR Server implementation
 */

public class CertificateSigningRequestServerImpl implements CertificateSigningRequestServer {
    private static final String TAG = "CertificateSigningRequestServerImpl";
    /**
     * Null until setIccManager is called.
     */
    private IccManager _iccManager;
    /**
     * Set once, by setListener.
     */
    private CertificateSigningRequestServerListener _listener;

    /** Constructor */
    public CertificateSigningRequestServerImpl() {
        GTLog.DBGPRINTF(16, TAG, "CertificateSigningRequestServerImpl() IN\n");
        GTLog.DBGPRINTF(16, TAG, "CertificateSigningRequestServerImpl() OUT\n");
    }
    
    /**
     *  Sends a CSR response
     *  @throws GTServicesException if the IccManager fails to send the response
     */
    @Override
    public void sendCSRResponse(String userName, int returnCode, String certificate) throws GTServicesException {
        GTLog.DBGPRINTF(16, TAG, " sendCSRResponse() processing right away\n");

        try {
            // Passes the user name, return code and certificate through unchanged.
            _iccManager.sendCSRResponse(userName, returnCode, certificate);
        } 
        catch (GTServicesException ex) {
            GTLog.DBGPRINTF(12, TAG, " sendCSRResponse() GTServicesException:\n");
            LogUtils.logStackTrace(ex);
            // Rethrown after logging so the caller sees the failure.
            throw ex;
        }
        
    }
    
    /**
     * Used to pass an IccManager to the CSR server
     * @param iccmgr - the IccManager instance
     */
    synchronized public void setIccManager(IccManager iccmgr) {
        GTLog.DBGPRINTF(16, TAG, "setIccManager(" + iccmgr +") IN\n");
        
        _iccManager = iccmgr;
        
        try { 
            // Passes a null listener if setListener has not run; the later setListener call then
            // forwards the real one.
            _iccManager.setCertificateSigningRequestServerListener(_listener); 
        } catch (ListenerAlreadySetException ex) {
            // A manager that already holds a listener refuses this one; the only result is a log
            // entry.
            GTLog.DBGPRINTF(12, TAG, "setIccManager() exception " + ex.getMessage() + "\n");
        }
        
        GTLog.DBGPRINTF(16, TAG, "setIccManager() OUT\n");
    }
    
    /**
     * Sets the listener for CertificateSigningRequestServerListener callbacks
     * @param listener - the listener class which implements CertificateSigningRequestServerListener interface 
     * @throws ListenerAlreadySetException  can only set the listener once
     */
    @Override
    synchronized public void setListener(CertificateSigningRequestServerListener listener) throws ListenerAlreadySetException {
        // A second call throws, even with the same listener.
        if(_listener != null){
             throw new ListenerAlreadySetException();
        }
        
        _listener = listener;    
        
        if (_iccManager != null ) { 
            try { 
                _iccManager.setCertificateSigningRequestServerListener(listener); 
            } 
            catch (ListenerAlreadySetException ex) {
                GTLog.DBGPRINTF(12, TAG, "setListener setIccManager() exception " + ex.getMessage() + "\n");
            }
        }
    }    
    
}
