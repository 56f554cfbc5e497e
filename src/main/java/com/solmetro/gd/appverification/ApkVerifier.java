package com.solmetro.gd.appverification;

import android.content.Context;

import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Verifies the installed applications through the Play services Verify Apps API. verify blocks on
 * the API, so it must not run on the main thread.
 */
public class ApkVerifier implements Verifier {
    private SafetyNetClient client;

    public void init(Context context) {
        this.client = SafetyNet.getClient(context);
    }

    /**
     * Harmful applications are listed only when Verify Apps is enabled; when the API cannot be
     * reached the device is unsupported.
     */
    @Override
    public DeviceSecurityResult verify() {
        try {
            SafetyNetApi.VerifyAppsUserResponse enabled = Tasks.await(client.isVerifyAppsEnabled());
            if (!enabled.isVerifyAppsEnabled()) {
                return DeviceSecurityResult.VERIFY_APPS_DISABLED;
            }
            SafetyNetApi.HarmfulAppsResponse response = Tasks.await(client.listHarmfulApps());
            List<HarmfulAppsData> harmfulApps = response.getHarmfulAppsList();
            return harmfulApps == null || harmfulApps.isEmpty()
                    ? DeviceSecurityResult.NO_HARMFUL_APPS : DeviceSecurityResult.HARMFUL_APPS_FOUND;
        } catch (ExecutionException | InterruptedException e) {
            return DeviceSecurityResult.UNSUPPORTED_DEVICE;
        }
    }
}
