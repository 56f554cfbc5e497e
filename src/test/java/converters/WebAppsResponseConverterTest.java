package converters;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiclient.ApiResponse;
import webapps.WebAppsResponse;

/** The server's web apps answer, read as WebAppsManager reads it: only type-0 apps shown in the launcher are kept. */
@RunWith(RobolectricTestRunner.class)
public class WebAppsResponseConverterTest {

    private static String app(int type, String id, String extra) {
        return "{\"type\":" + type + ",\"name\":\"" + id + "\",\"id\":\"" + id + "\",\"iconChKey\":\"k\",\"extra\":\"" + extra + "\"}";
    }

    @Test
    public void onlyTypeZeroAppsShownInTheLauncherAreKept() {
        String shown = "{\\\"URL\\\":\\\"https://wiki.example.test\\\",\\\"showInLauncher\\\":\\\"1\\\"}";
        String hidden = "{\\\"URL\\\":\\\"https://hr.example.test\\\",\\\"showInLauncher\\\":\\\"0\\\"}";
        String body = "{\"respBody\":{\"chKey\":\"c1\",\"unseenApps\":2,\"apps\":["
                + app(0, "wiki", shown) + "," + app(0, "hr", hidden) + "," + app(1, "access", shown) + "]}}";

        WebAppsResponse response = ApiResponse.fromHttpResponse(200, new HashMap<>(), body.getBytes(StandardCharsets.UTF_8))
                .parseBody(WebAppsResponse.class);

        assertEquals(1, response.getWebApps().size());
        assertEquals("wiki", response.getWebApps().get(0).getId());
        assertEquals(2, response.getUnseenAppsCount());
    }
}
