package start;

import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The host's part: Google Play services' SafetyNet attestation. Its result is shaped as a JWS, unsigned (no key of
 * Google's is held) and claiming no verdict: the nonce it was given (Base64), the package that asked and the time.
 */
@Implements(SafetyNetClient.class)
public class HostSafetyNetClient {

    @Implementation
    protected Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        String jws = unsigned(Map.of("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP), "timestampMs", System.currentTimeMillis(),
                "apkPackageName", RuntimeEnvironment.getApplication().getPackageName()));
        return Tasks.forResult(new SafetyNetApi.AttestationResponse() {
            @Override
            public String getJwsResult() {
                return jws;
            }
        });
    }

    /** An unsigned JWS of these claims: its header, its payload and an empty signature, each Base64url. */
    static String unsigned(Map<String, Object> claims) {
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(new JSONObject(claims).toString().getBytes(StandardCharsets.UTF_8), flags) + ".";
    }
}
