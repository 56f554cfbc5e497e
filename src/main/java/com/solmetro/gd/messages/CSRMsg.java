/*
 * Holder of four strings set by the constructor; toString returns a fixed label, so logging it
 * shows none of them.
 */
package com.solmetro.gd.messages;

public class CSRMsg {

    public String _delegateAppId = null;
    public String _token = null;
    public String _csr = null;
    public String _upn = null;

    public CSRMsg(String appid, String csr, String upn, String token) {
        this._delegateAppId = appid;
        this._csr = csr;
        this._upn = upn;
        this._token = token;
    }

    @Override
    public String toString() {
        return "CSRMsg";
    }
}
