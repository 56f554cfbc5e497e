/*
 * Checks the app's own manifest for required permissions and for declared, exported services,
 * using PackageManager lookups of its own package. checkRequiredPermissions grants each dangerous
 * permission through DevicePolicyManager when the app is profile or device owner on API 23 and
 * later. ensureServiceEnabled turns a matching service on if it is disabled. Both public methods
 * return false at the first failed check and true only when every check passes.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for checking and enabling preconditions, such as permissions and exported services.
 */
class PreconditionsHelper {
    private final Context context;
    private final ComponentName adminComponent;
    private final DevicePolicyManagerHelper policyHelper;

    /**
     * Grant a permission if needed.
     */
    private void grantPermissionIfNeeded(String neededPermission) {
        // Per-app permission grant state through DevicePolicyManager exists only from API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // setPermissionGrantState works only for a profile or device owner, so other apps skip the
        // grant.
        if (!policyHelper.isProfileOrDeviceOwner()) {
            return;
        }

        // Only dangerous permissions have a runtime grant state. Normal or signature permissions
        // are granted at install time.
        if (!isDangerousPermission(neededPermission)) {
            return;
        }

        if (isPermissionGranted(adminComponent, context.getPackageName(),
                neededPermission)) {
            return;
        }

        DevicePolicyManager policyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        policyManager.setPermissionGrantState(adminComponent,
                context.getPackageName(), neededPermission,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    }

    /**
     * An unknown permission name is treated as not dangerous. The mask keeps only the base level,
     * so a level that combines dangerous with extra flag bits still counts as dangerous.
     */
    private boolean isDangerousPermission(String permission) {
        PermissionInfo permissionInfo;
        try {
            permissionInfo = context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Failed to look up permission.", e);
            return false;
        }
        return permissionInfo != null
                && (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                == PermissionInfo.PROTECTION_DANGEROUS;
    }

    /**
     * Reached only through grantPermissionIfNeeded, which returns early below API 23.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean isPermissionGranted(ComponentName admin, String packageName,
            String permission) {
        DevicePolicyManager policyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return policyManager.getPermissionGrantState(admin, packageName, permission) ==
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
    }

    /**
     * Returns null when the lookup fails, and both callers then return false.
     */
    private PackageInfo getOwnPackageInfo(int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Could not find own package.", e);
            return null;
        }
    }

    /**
     * DONT_KILL_APP keeps the app's process running while its own component changes state.
     */
    private void enableService(ServiceInfo serviceInfo) {
        if (!serviceInfo.enabled) {
            Log.i("dpcsupport", String.format("Enabling service %s.", serviceInfo.name));
            PackageManager packageManager = context.getPackageManager();
            packageManager.setComponentEnabledSetting(
                    new ComponentName(context, serviceInfo.name),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    PreconditionsHelper(Context context, ComponentName adminComp, DevicePolicyManagerHelper policyHelper) {
        this.adminComponent = adminComp;
        this.context = context;
        this.policyHelper = policyHelper;
    }

    /**
     * Check that a service is declared and exported in the local manifest, and enable it.
     */
    boolean ensureServiceEnabled(String serviceName) {
        // GET_DISABLED_COMPONENTS makes disabled services appear in the list, so that they can be
        // enabled rather than treated as undeclared.
        PackageInfo packageInfo = getOwnPackageInfo(
                PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS);

        if (packageInfo == null || packageInfo.services == null) {
            return false;
        }

        for (ServiceInfo serviceInfo : packageInfo.services) {
            // ServiceInfo.name holds the fully qualified class name, so serviceName must be given
            // in that form.
            if (serviceInfo.name.equals(serviceName)) {
                if (!serviceInfo.exported) {
                    Log.e("dpcsupport", String.format("Service %s not exported.", serviceInfo.name));
                    return false;
                }
                enableService(serviceInfo);
                return true;
            }
        }

        // Reached when no declared service has the given name.
        return false;
    }

    /**
     * Check that all the specified permissions are in the local manifest file, and grant them
     * where possible.
     */
    boolean checkRequiredPermissions(String[] requiredPermissions) {
        PackageInfo packageInfo = getOwnPackageInfo(PackageManager.GET_PERMISSIONS);
        if (packageInfo == null) {
            return false;
        }

        // requestedPermissions is null when the manifest requests none. It then becomes an empty
        // list, so any required permission fails the check, while an empty requiredPermissions
        // array returns true.
        String[] requestedPermissions = packageInfo.requestedPermissions;
        List<String> manifestPermissionList = requestedPermissions == null
                ? Collections.<String>emptyList()
                : Arrays.asList(requestedPermissions);
        // Stops at the first permission missing from the manifest, but permissions earlier in the
        // array have already been granted. Example: for A then B with B missing, A is granted
        // before false is returned.
        for (String neededPermission : requiredPermissions) {
            if (!manifestPermissionList.contains(neededPermission)) {
                Log.e("dpcsupport",
                        "Missing required permission from manifest: " + neededPermission);
                return false;
            }
            grantPermissionIfNeeded(neededPermission);
        }

        return true;
    }
}
