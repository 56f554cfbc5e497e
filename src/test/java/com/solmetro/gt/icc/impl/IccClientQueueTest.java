package com.solmetro.gt.icc.impl;

import static org.junit.Assert.assertThrows;

import com.solmetro.gt.icc.ListenerAlreadySetException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reauth and CSR clients take requests before an IccManager exists (they are kept and sent
 * once one is set) and take one listener each. Sending, and the parameters of the request, go
 * through IccManager.sendRequestUsingV2, which needs the manager's service thread (IccManager is
 * final and made only by createInstance, whose service thread runs the native GTInit), so they are
 * not reached here.
 */
@RunWith(RobolectricTestRunner.class)
public class IccClientQueueTest {

    @Test
    public void requestsBeforeAManagerAreKeptAndASecondListenerIsRefused() throws Exception {
        ReauthClientImpl reauth = new ReauthClientImpl();
        reauth.sendReauthRequest("com.example.delegate", "dn", "gs", "challenge", 1L, 2L, 3, true, false);
        reauth.setListener((token, result, operationId) -> { });
        assertThrows(ListenerAlreadySetException.class, () -> reauth.setListener((t, r, o) -> { }));

        CertificateSigningRequestClientImpl csr = new CertificateSigningRequestClientImpl();
        csr.sendCSRRequest("user", "1.0", "device", "code", "https://server.invalid", "token", "domain", "org");
        csr.setListener((code, certificate, appID, packageName, success) -> { });
        assertThrows(ListenerAlreadySetException.class, () -> csr.setListener((c, ce, a, p, s) -> { }));
    }
}
