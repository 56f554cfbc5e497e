package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

// Stand-in for the Samsung Knox SDK's KnoxEnterpriseLicenseManager on a device that has no Knox. The licence
// check stays in force: every activation and deactivation is refused, and the refusal is reported the way Knox
// reports a licence result, as a KNOX_LICENSE_STATUS broadcast with status "fail" and a nonzero error code.
public class KnoxEnterpriseLicenseManager {

    private static final int ERROR_LICENSE_REFUSED = 1;
    private static final int RESULT_TYPE_ACTIVATION = 800;
    private static final int RESULT_TYPE_DEACTIVATION = 802;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        refuse(RESULT_TYPE_ACTIVATION);
    }

    public void deActivateLicense(String licenseKey) {
        refuse(RESULT_TYPE_DEACTIVATION);
    }

    private void refuse(int resultType) {
        Intent intent = new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "fail");
        intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", ERROR_LICENSE_REFUSED);
        intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", resultType);
        context.sendBroadcast(intent);
    }
}
