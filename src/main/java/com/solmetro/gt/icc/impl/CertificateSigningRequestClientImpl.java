/*
 * Sends certificate signing requests through an IccManager, keeping them as CsrRequest objects
 * while no manager has been set. sendCSRRequest sends at once when a manager exists and rethrows
 * any failure; otherwise it stores all eight arguments. setIccManager stores the manager, gives it
 * the listener, then sends the queued requests in order, reporting each failure to the listener
 * through onCSRResponse instead of throwing, so later entries still go out. The listener and the
 * manager can be set in either order, because whichever setter runs second completes the
 * hand-over.
 */
package com.solmetro.gt.icc.impl;

import com.solmetro.gt.icc.CertificateSigningRequestClient;
import com.solmetro.gt.icc.CertificateSigningRequestClientListener;
import com.solmetro.gt.icc.GTServicesException;
import com.solmetro.gt.icc.ListenerAlreadySetException;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.utils.LogUtils;

import java.util.LinkedList;

public class CertificateSigningRequestClientImpl 
                          implements CertificateSigningRequestClient {   

    private static final String TAG = "CertificateSigningRequestClientImpl";
    private IccManager _iccManager = null;
    private CertificateSigningRequestClientListener _listener = null;

    /**
     * Holds the eight arguments of one deferred sendCSRRequest call so that setIccManager can
     * replay them unchanged.
     */
    private final class CsrRequest {
        public String userId;
        public String appVersion;
        public String deviceId;
        public String activationCode;
        public String serverUrl;
        public String token;
        public String domain;
        public String organization;

        public  CsrRequest(String aUserId,String aAppVersion,
                String aDeviceId,String aActivationCode,
                String aServerUrl,String aToken,
                String aDomain, String aOrganization) {

            userId = aUserId; appVersion = aAppVersion;
            deviceId = aDeviceId; activationCode = aActivationCode;
            serverUrl = aServerUrl; token = aToken;
            domain = aDomain;
            organization = aOrganization;
        }
    }

    /**
     * First-in, first-out queue of deferred requests; setIccManager empties it completely.
     */
    private LinkedList<CsrRequest> csrPendingRequests;
    
    /**
     * Constructor: initializes CSR pending list
     */
    public CertificateSigningRequestClientImpl () {
        GTLog.DBGPRINTF(16, TAG, "CertificateSigningRequestClientImpl IN\n");

        csrPendingRequests = new LinkedList<CsrRequest>();
        GTLog.DBGPRINTF(16, TAG, "CertificateSigningRequestClientImpl OUT\n");
    }

    /*
     * Sends a CSR request through the IccManager, or queues it until an
     * IccManager has been set. Should result in a call to
     * CertificateSigningRequestClientListener.onCSRResponse()
     */
    @Override
    public synchronized void sendCSRRequest(String userId, String appVersion,
            String deviceId, String activationCode,
            String serverUrl, String token, String domain, String organization) throws GTServicesException {
        GTLog.DBGPRINTF(16, TAG, "sendCSRRequest( " + userId + " ) IN\n");
        
        // Direct path; the two trailing nulls are passed both here and when the queue is replayed.
        if (_iccManager != null) {
            GTLog.DBGPRINTF(16, TAG, " sendCSRRequest() processing right away\n");
            
            try {
                _iccManager.sendCsrRequest(
                        userId,appVersion,
                        deviceId,activationCode,
                        serverUrl,token,domain,organization, null,null);
            }
            
            catch (GTServicesException ex) {
                GTLog.DBGPRINTF(12, TAG, " sendCSRRequest() GTServicesException:\n");
                LogUtils.logStackTrace(ex);
                // Rethrown after logging, so a direct request fails at the caller rather than
                // through the listener.
                throw ex;
            }
        } 
        else {
            GTLog.DBGPRINTF(16,TAG, " sendCSRRequest() saving for later processing\n");
            // No manager yet, so the request is kept for setIccManager to send.
            csrPendingRequests.add(new CsrRequest(userId,appVersion,deviceId,activationCode,serverUrl,token,domain,organization));
        }
        
        GTLog.DBGPRINTF(16, TAG, "sendCSRRequest() OUT\n");
    }
    
    public synchronized void setIccManager(IccManager iccmgr) {
        GTLog.DBGPRINTF(16, TAG, "setIccManager(" + iccmgr +") IN\n");
        _iccManager = iccmgr;
        
        try {
            // Passes a null listener if setListener has not run; setListener then forwards the
            // listener itself once it is called.
            _iccManager.setCertificateSigningRequestClientListener(_listener);
        } 
        catch (ListenerAlreadySetException ex) {
            GTLog.DBGPRINTF(12, TAG, " setIccManager() exception " + ex.getMessage() + "\n");
        } 
       
        // send the requests queued while no IccManager was set
        while(!csrPendingRequests.isEmpty()) {
            // Removes from the head, so requests are replayed in the order they were queued.
            CsrRequest req = csrPendingRequests.remove();
            
            GTLog.DBGPRINTF(16, TAG, " setIccManager() processing queued CSR req: " + req.userId + "\n");
            
            try {
                _iccManager.sendCsrRequest(
                        req.userId,req.appVersion,
                        req.deviceId,req.activationCode,
                        req.serverUrl,req.token,req.domain,req.organization, null,null);
            }
            catch (GTServicesException ex) {
                GTLog.DBGPRINTF(12, TAG, "setIccManager() Exception: " + ex.getMessage() + "\n");
                // With no listener, a failed queued request is only logged.
                if (_listener != null) {
                    // Reports the failure with the user id in both name positions and false as the
                    // last argument; the loop then moves on to the next request.
                    _listener.onCSRResponse(0, null, req.userId, req.userId, false);
                }
            }          
        }
        
        GTLog.DBGPRINTF(16, TAG, "setIccManager() OUT\n");
    }
    
    @Override
    public void setListener(CertificateSigningRequestClientListener listener) throws ListenerAlreadySetException {
        GTLog.DBGPRINTF(16, TAG, "setListener(" + listener + ")\n");
    
        // Only one listener is accepted per instance.
        if (_listener != null) {
            throw new ListenerAlreadySetException();
        }
    
        _listener = listener;
    
        // With no manager yet, setIccManager forwards the stored listener when it is called.
        if (_iccManager != null ) { 
            try { 
                _iccManager.setCertificateSigningRequestClientListener(listener); 
            } catch (ListenerAlreadySetException ex) {
                GTLog.DBGPRINTF(12, TAG, "setListener setIccManager() exception " + ex.getMessage() + "\n");
            }
        }
    }
}
