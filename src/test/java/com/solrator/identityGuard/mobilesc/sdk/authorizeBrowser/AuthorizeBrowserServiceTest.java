package com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeBrowserServiceTest {

    @Test
    public void incomingAuthorizationReachesBoundListenerOnce() {
        LogHelper.initLogger("test");
        AuthorizeBrowserService service = Robolectric.buildService(AuthorizeBrowserService.class).create().get();
        AuthorizeBrowserApi api = (AuthorizeBrowserApi) service.onBind(null);
        List<AuthorizeBrowserParams> received = new ArrayList<>();
        AuthorizeBrowserServiceListener listener = received::add;
        api.addListener(listener);
        api.addListener(listener);

        AuthorizeBrowserParams params = new AuthorizeBrowserParams();
        AuthorizeBrowserService.getService().setIncomingAuthorization(params);

        assertSame(params, received.get(0));
        assertEquals(1, received.size());
    }
}
