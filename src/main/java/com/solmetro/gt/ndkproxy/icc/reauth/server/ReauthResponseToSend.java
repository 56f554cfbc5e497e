package com.solmetro.gt.ndkproxy.icc.reauth.server;

import com.solmetro.gt.icc.GTServicesException;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.ndkproxy.icc.IccManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of a re-authentication for appId, sent as REAUTH_RESP once an IccManager is set.
 */
public final class ReauthResponseToSend {
    private final String _appId;
    private final int _operationId;
    private final int _result;
    private final boolean _bIbcaker;

    private IccManager _iccManager;

    private ReauthResponseToSend(String appId, int operationId, int result, boolean bIbcaker) {
        _appId = appId;
        _operationId = operationId;
        _result = result;
        _bIbcaker = bIbcaker;
    }

    public static ReauthResponseToSend create(String appId, int operationId, int result, boolean bIbcaker) {
        return new ReauthResponseToSend(appId, operationId, result, bIbcaker);
    }

    public void setIccManager(IccManager iccManager) {
        _iccManager = iccManager;
    }

    public void process() throws GTServicesException {
        Map<String, Object> parameters = new HashMap<String, Object>(4);
        parameters.put("operationId", _operationId);
        parameters.put("result", _result);
        parameters.put("bIbcaker", _bIbcaker);

        _iccManager.sendResponseUsingV2(_appId, null, parameters, IccCommand.REAUTH_RESP, true);
    }
}
