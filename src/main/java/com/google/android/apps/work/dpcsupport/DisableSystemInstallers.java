package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hides the system apps that install packages, other than the Play Store, so that apps reach a
 * managed device only through managed Google Play.
 */
public class DisableSystemInstallers {
    private final Context context;
    private final ComponentName adminComponent;

    public DisableSystemInstallers(Context context, ComponentName adminComponent) {
        this.context = context;
        this.adminComponent = adminComponent;
    }

    /**
     * @param extraPackages further packages to hide along with the installers found
     */
    public void disableInstallers(List<String> extraPackages) {
        PackageManager packageManager = context.getPackageManager();
        Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(Uri.parse("file:///package.apk"), "application/vnd.android.package-archive");
        Set<String> packages = new HashSet<>(extraPackages);
        for (ResolveInfo info : packageManager.queryIntentActivities(installIntent, 0)) {
            ApplicationInfo appInfo = info.activityInfo.applicationInfo;
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                packages.add(appInfo.packageName);
            }
        }
        packages.remove("com.android.vending");
        packages.remove(context.getPackageName());

        DevicePolicyManager dpm = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        for (String packageName : packages) {
            Log.i("dpcsupport", "Hiding system installer " + packageName);
            dpm.setApplicationHidden(adminComponent, packageName, true);
        }
    }
}
