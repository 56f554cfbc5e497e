package start;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.google.android.play.core.integrity.model.IntegrityErrorCode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * The host's part: Play Integrity, which the device's Play Store answers (the library's own way there needs Google's
 * signature on the Play Store package, which is not held here). As the library asks, the Play Store is installed at
 * a version that serves it; the token is shaped as a JWS, unsigned and claiming no verdict: the request's nonce, the
 * package that asked, the time and the cloud project number.
 */
@Implements(IntegrityManagerFactory.class)
public class HostIntegrityManagerFactory {

    @Implementation
    protected static IntegrityManager create(Context context) {
        return request -> {
            try {
                if (context.getPackageManager().getPackageInfo(GooglePlayServicesUtilLight.GOOGLE_PLAY_STORE_PACKAGE, 0).versionCode < 82380000) {
                    return failed(IntegrityErrorCode.PLAY_STORE_VERSION_OUTDATED);
                }
            } catch (PackageManager.NameNotFoundException e) {
                return failed(IntegrityErrorCode.PLAY_STORE_NOT_FOUND);
            }
            String token = HostSafetyNetClient.unsigned(Map.of("requestDetails", Map.of("nonce", request.nonce(),
                    "requestPackageName", context.getPackageName(), "timestampMillis", System.currentTimeMillis(),
                    "cloudProjectNumber", request.cloudProjectNumber())));
            return Tasks.forResult(new IntegrityTokenResponse() {
                @Override
                public String token() {
                    return token;
                }

                @Override
                public Task<Integer> showDialog(Activity activity, int dialogType) {
                    throw new UnsupportedOperationException();
                }
            });
        };
    }

    private static Task<IntegrityTokenResponse> failed(int errorCode) {
        return Tasks.forException(ReflectionHelpers.callConstructor(IntegrityServiceException.class,
                ClassParameter.from(int.class, errorCode), ClassParameter.from(Throwable.class, null)));
    }
}
