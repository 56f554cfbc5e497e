package com.solmetro.gt.ndkproxy.icc.reauth.client;

import com.solmetro.gt.icc.GTServicesException;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.ndkproxy.icc.IccManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A re-authentication request for the auth delegate appId. It is sent as REAUTH_REQ once an
 * IccManager is set; the fields travel as annotations under their own names.
 */
public final class ReauthRequestToSend {
    private final String _appId;
    private final String _dn;
    private final String _gs;
    private final String _pwdChallenge;
    private final long _dHA1;
    private final long _dHA2;
    private final int _iCount;
    private final boolean _bUseCache;
    private final boolean _bForceRefresh;

    private IccManager _iccManager;

    public ReauthRequestToSend(String appId, String dn, String gs, String pwdChallenge, long dHA1, long dHA2,
            int iCount, boolean bUseCache, boolean bForceRefresh) {
        _appId = appId;
        _dn = dn;
        _gs = gs;
        _pwdChallenge = pwdChallenge;
        _dHA1 = dHA1;
        _dHA2 = dHA2;
        _iCount = iCount;
        _bUseCache = bUseCache;
        _bForceRefresh = bForceRefresh;
    }

    public String getRequestedApp() {
        return _appId;
    }

    public void setIccManager(IccManager iccManager) {
        _iccManager = iccManager;
    }

    public void process() throws GTServicesException {
        Map<String, Object> parameters = new HashMap<String, Object>(8);
        parameters.put("dn", _dn);
        parameters.put("gs", _gs);
        parameters.put("pwdChallenge", _pwdChallenge);
        parameters.put("dHA1", _dHA1);
        parameters.put("dHA2", _dHA2);
        parameters.put("iCount", _iCount);
        parameters.put("bUseCache", _bUseCache);
        parameters.put("bForceRefresh", _bForceRefresh);

        _iccManager.sendRequestUsingV2(_appId, null, false, true, true, parameters, IccCommand.REAUTH_REQ, null);
    }
}
