package com.solmetro.gt.icc;

/**
 * Asks the auth delegate to re-authenticate the user on this app's behalf.
 */
public interface ReauthClient {
    void sendReauthRequest(String appId, String dn, String gs, String pwdChallenge, long dHA1, long dHA2,
            int iCount, boolean bUseCache, boolean bForceRefresh) throws GTServicesException;

    void setListener(ReauthClientListener listener) throws ListenerAlreadySetException;
}
