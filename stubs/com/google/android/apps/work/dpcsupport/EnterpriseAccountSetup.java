// Stand-in for the DPC support library's EnterpriseAccountSetup: runs Google's sign-in flow for a
// managed Google account with an enrollment token. Google sign-in is a service that is not
// rebuilt here, so every setup fails with SIGN_IN_UNAVAILABLE.
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;

import androidx.activity.result.ActivityResultRegistry;
import androidx.lifecycle.LifecycleOwner;

public class EnterpriseAccountSetup {
    private final EnterpriseAccountSetupCallback callback;

    public EnterpriseAccountSetup(ActivityResultRegistry registry, Context context,
            ComponentName adminComponent, EnterpriseAccountSetupCallback callback) {
        this.callback = callback;
    }

    public void register(LifecycleOwner owner) {
    }

    public void startAccountSetup(String enrollmentToken) {
        callback.onFailure(EnterpriseAccountSetupCallback.ErrorStatus.SIGN_IN_UNAVAILABLE,
                new IllegalStateException("Google sign-in is not available"));
    }
}
