package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import a4.ServerEntry;
import e4.Request;
import e4.ServiceCall;
import error.CodedException;
import h2.ApiResponse;
import h2.ResponseCallback;
import k2.Filter;
import k2.FilteredRetryDelays;

/**
 * What the request runner does with a response: hand it to the caller, or send the call again
 * after the next retry delay (the path JsonStore's and WebAppsManager's requests take).
 */
@RunWith(RobolectricTestRunner.class)
public class RequestExecutorTest {

    private ApiResponse delivered;
    private Request deliveredFor;

    private ServiceCall call(int retries, ApiResponse response) throws Exception {
        Request request = Request.get("com.solmetro.gdservice.enterprise.followme", "/jsonstore/prefs",
                new Request.HeaderBuilder().add("X-Good-GEMS-Scope", "USER"));
        request.setCookies(ServerEntry.fromJson(new JSONObject().put("url", "https://gems.example:443").put("priority", 0)));
        ServiceCall call = new ServiceCall(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse res, Request req) {
                delivered = res;
                deliveredFor = req;
            }
        }, FilteredRetryDelays.builder().setRetryCount(retries).setFilter(new Filter<ApiResponse>() {
            @Override
            public boolean accept(ApiResponse response) {
                return response.isSuccessful();
            }
        }).build());
        call.setResponse(response);
        return call;
    }

    private static ApiResponse http(int status, String body) {
        return ApiResponse.fromHttpResponse(status,
                Collections.singletonMap("content-type", Collections.singletonList("application/json")),
                body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void acceptedResponseReachesTheCallerWithItsRequest() throws Exception {
        ServiceCall call = call(3, http(200, "{\"theme\":\"dark\"}"));

        new RequestExecutor().handleResponse(call);

        assertSame(call.getResponse(), delivered);
        assertSame(call.getRequest(), deliveredFor);
    }

    @Test
    public void unacceptedResponseIsSentAgainAfterTheNextDelayUntilTheDelaysRunOut() throws Exception {
        ServiceCall call = call(1, http(409, "{\"code\":1}"));
        RequestExecutor executor = new RequestExecutor();
        try {
            executor.handleResponse(call);
            fail("expected a retry");
        } catch (CodedException retry) {
            assertSame(call, retry.getCode());
            assertEquals(65000L, retry.getValue());
        }
        assertNull(delivered);

        // The one delay is used up: the failure now goes to the caller.
        executor.handleResponse(call);
        assertEquals(409, delivered.getHttpStatus());
    }

    @Test
    public void networkFailureGoesToTheCallerWithoutRetry() throws Exception {
        ServiceCall call = call(3, ApiResponse.networkFailure("No internet connection"));

        new RequestExecutor().handleResponse(call);

        assertSame(call.getResponse(), delivered);
    }
}
