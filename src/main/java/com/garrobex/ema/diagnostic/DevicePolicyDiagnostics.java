/*
 * Reads device policy state from the platform DevicePolicyManager and packs each answer into a
 * Bundle. A caller gets the single shared instance through getInstance. It then asks
 * getMethodDescriptions which query names the client's current admin role allows, and passes a
 * Bundle keyed by those names to dispatchCalls. dispatchCalls maps each key, and any parameter
 * stored under it, to one private read method. Each read writes its answer into one shared output
 * Bundle under the same key, either as a native Bundle type or, when stringify is set, as a
 * String.
 */
package com.garrobex.ema.diagnostic;

import util.PlatformCompat;
import logging.ReportLogger;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdateInfo;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.telephony.data.ApnSetting;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Holds one DevicePolicyManager and one admin ComponentName for the life of the process, because
 * the instance is cached in a static field. The read methods keep no state of their own beyond
 * these fields, the logger and the output Bundle they are handed, so calls can be repeated in any
 * order.
 */
public class DevicePolicyDiagnostics {

    /**
     * Set on the first getInstance call and never replaced, so a Context passed to any later call
     * is ignored.
     */
    private static DevicePolicyDiagnostics instance;
    /**
     * Used by the reads that catch their own exceptions and by dispatchCalls for parameters that
     * fail to parse. Those failures end up in the report log rather than in the output Bundle.
     */
    private final ReportLogger logger = ReportLogger.getInstance();
    private final DevicePolicyManager devicePolicyManager;
    /**
     * Admin argument for most manager queries below. getMethodDescriptions also checks whether
     * this component is active to decide whether the admin-only queries are offered.
     */
    private final ComponentName adminComponent;

    /**
     * Private, so getInstance is the only way to build the object.
     */
    private DevicePolicyDiagnostics(Context context) {
        // The Context is used only in this constructor, to look up the system service and to
        // supply the package for the admin component; it is not kept in a field.
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The Context-and-class-name constructor takes the package from the Context, so the
        // component points at a receiver class inside the calling app's own package.
        this.adminComponent = new ComponentName(context, "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
    }

    //region <devicePolicyCalls>

    //Parameters: none required
    private void readPermittedCrossProfileNotificationListeners(boolean stringify, Bundle outputBundle) {
        // A null answer is kept apart from an empty list. With stringify, null becomes the text
        // "null" and an empty list becomes "[]"; without it, null is stored as a null entry and an
        // empty list as an empty ArrayList.
        List<String> tempList = devicePolicyManager.getPermittedCrossProfileNotificationListeners(adminComponent);
        if (stringify) {
            // Arrays.toString on the array copy gives a bracketed, comma-separated list: two
            // entries a and b become "[a, b]".
            outputBundle.putString("getPermittedCrossProfileNotificationListeners", tempList != null ? Arrays.toString(tempList.toArray()) : "null");
        } else {
            // putStringArrayList accepts only an ArrayList, so the returned List is copied into
            // one before it is stored.
            outputBundle.putStringArrayList("getPermittedCrossProfileNotificationListeners", tempList != null ? new ArrayList<>(tempList) : null);
        }
    }

    //Parameters: none required
    private void readPermittedAccessibilityServices(boolean stringify, Bundle outputBundle) {
        // Same null-versus-empty handling as the cross-profile listener read, so the consumer can
        // tell a null answer from an empty list.
        List<String> tempList = devicePolicyManager.getPermittedAccessibilityServices(adminComponent);
        if (stringify) {
            outputBundle.putString("getPermittedAccessibilityServices", tempList != null ? Arrays.toString(tempList.toArray()) : "null");
        } else {
            outputBundle.putStringArrayList("getPermittedAccessibilityServices", tempList != null ? new ArrayList<>(tempList) : null);
        }
    }

    //Parameters: none required
    private void readPermissionPolicy(boolean stringify, Bundle outputBundle) {
        // The policy is an int code and is reported unchanged; stringify writes its decimal form,
        // so 2 becomes "2".
        int tempInt = devicePolicyManager.getPermissionPolicy(adminComponent);
        if (stringify) {
            outputBundle.putString("getPermissionPolicy", String.valueOf(tempInt));
        } else {
            outputBundle.putInt("getPermissionPolicy", tempInt);
        }
    }

    //Parameters: none required
    private void readStorageEncryptionStatus(boolean stringify, Bundle outputBundle) {
            // Unlike most reads, this query takes no admin component; the int status is stored
            // natively or as decimal text.
            int tempInt = devicePolicyManager.getStorageEncryptionStatus();
            if (stringify) {
              outputBundle.putString("getStorageEncryptionStatus", String.valueOf(tempInt));
            } else {
              outputBundle.putInt("getStorageEncryptionStatus", tempInt);
            }
        }

    //Parameters: none required
    private void readStartUserSessionMessage(Bundle outputBundle) {
        // This read has no stringify flag, so it writes a String entry in both modes. The
        // CharSequence answer is cast to String, and a null answer is stored as a null String.
        outputBundle.putString("getStartUserSessionMessage", (String)devicePolicyManager.getStartUserSessionMessage(adminComponent));
    }

    //Parameters: none required
    private void readShortSupportMessage(Bundle outputBundle) {
        // Same shape as the start-session message read: always a String entry, null when the
        // manager returns null.
        outputBundle.putString("getShortSupportMessage", (String) devicePolicyManager.getShortSupportMessage(adminComponent));
    }

    /**
     * usesPolicy comes from dispatchCalls, which parses it from a String value or reads a stored
     * int. When the String does not parse as an int, dispatchCalls passes -1.
     */
    private void readHasGrantedPolicy(int usesPolicy, boolean stringify, Bundle outputBundle) {
        boolean tempHasGranted;
        // The check is made for this class's own admin component and the given policy id.
        tempHasGranted = devicePolicyManager.hasGrantedPolicy(adminComponent, usesPolicy);
        if (stringify) {
            outputBundle.putString("hasGrantedPolicy", String.valueOf(tempHasGranted));
        } else {
            outputBundle.putBoolean("hasGrantedPolicy", tempHasGranted);
        }
    }

    //Parameters: none required
    private void readDeviceIdAttestationSupported(boolean stringify, Bundle outputBundle) {
        // A device-wide query with no admin argument; the boolean is stored natively or as
        // "true"/"false".
        boolean tempisDeviceIdAttestationSupported = devicePolicyManager.isDeviceIdAttestationSupported();
        if (stringify) {
            outputBundle.putString("isDeviceIdAttestationSupported", String.valueOf(tempisDeviceIdAttestationSupported));
        } else {
            outputBundle.putBoolean("isDeviceIdAttestationSupported", tempisDeviceIdAttestationSupported);
        }
    }

    //Parameters: none required
    private void readNetworkLoggingEnabled(boolean stringify, Bundle outputBundle) {
        // getMethodDescriptions lists this query only when the client package is device owner; the
        // answer concerns this class's admin component.
        boolean tempisNetworkLoggingEnabled = devicePolicyManager.isNetworkLoggingEnabled(adminComponent);
        if (stringify) {
            outputBundle.putString("isNetworkLoggingEnabled", String.valueOf(tempisNetworkLoggingEnabled));
        } else {
            outputBundle.putBoolean("isNetworkLoggingEnabled", tempisNetworkLoggingEnabled);
        }
    }


    //Parameters: String PackageName
    private void readUninstallBlocked(String packageName, boolean stringify, Bundle outputBundle) {
        // packageName is the raw String stored under the request key. If that value is missing or
        // not a String, dispatchCalls passes null on unchanged.
        boolean tempUninstallBlocked = devicePolicyManager.isUninstallBlocked(adminComponent, packageName);
        if (stringify) {
            outputBundle.putString("isUninstallBlocked", String.valueOf(tempUninstallBlocked));
        } else {
            outputBundle.putBoolean("isUninstallBlocked", tempUninstallBlocked);
        }
    }


    //Parameters: none required
    private void readMasterVolumeMuted(boolean stringify, Bundle outputBundle) {
        // getMethodDescriptions lists this only when the client package is device or profile
        // owner.
        boolean tempIsMasterVolumeMuted = devicePolicyManager.isMasterVolumeMuted(adminComponent);
        if (stringify) {
            outputBundle.putString("isMasterVolumeMuted", String.valueOf(tempIsMasterVolumeMuted));
        } else {
            outputBundle.putBoolean("isMasterVolumeMuted", tempIsMasterVolumeMuted);
        }
    }


    //Parameters: none required
    private void readBackupServiceEnabled(boolean stringify, Bundle outputBundle) {
        // getMethodDescriptions lists this only when the client package is device owner.
        boolean tempBackupServiceEnabled = devicePolicyManager.isBackupServiceEnabled(adminComponent);
        if (stringify) {
            outputBundle.putString("isBackupServiceEnabled", String.valueOf(tempBackupServiceEnabled));
        } else {
            outputBundle.putBoolean("isBackupServiceEnabled", tempBackupServiceEnabled);
        }
    }


    //Parameters: byte[] certificate
    private void readCaCertInstalled(byte[] certificate, Bundle outputBundle) {
        // This read has no stringify flag, so the answer is stored as a boolean in both modes.
        // certificate is the byte array that dispatchCalls reads through a typed or compat
        // Serializable lookup.
        outputBundle.putBoolean("hasCaCertInstalled", devicePolicyManager.hasCaCertInstalled(adminComponent, certificate));
    }


    //Parameters: none required
    private void readWifiMacAddress(Bundle outputBundle) {
        // Written as a String whatever stringify says, because this read has no stringify flag.
        outputBundle.putString("getWifiMacAddress", devicePolicyManager.getWifiMacAddress(adminComponent));
    }


    //Parameters: String PackageName
    private void readApplicationHidden(String packageName, boolean stringify, Bundle outputBundle) {
        // Takes its package from the String under the request key, like the other single-package
        // reads.
        boolean tempApplicationHidden = devicePolicyManager.isApplicationHidden(adminComponent, packageName);
        if (stringify) {
            outputBundle.putString("isApplicationHidden", String.valueOf(tempApplicationHidden));
        } else {
            outputBundle.putBoolean("isApplicationHidden", tempApplicationHidden);
        }
    }


    //Parameters: none required
    private void readManagedProfile(boolean stringify, Bundle outputBundle) {
        // getMethodDescriptions lists this only when the client package is profile owner.
        boolean temp = devicePolicyManager.isManagedProfile(adminComponent);
        if (stringify) {
            outputBundle.putString("isManagedProfile", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isManagedProfile", temp);
        }
    }


    //Parameters: none required
    private void readSecurityLoggingEnabled(boolean stringify, Bundle outputBundle) {
        // getMethodDescriptions lists this only when the client package is device owner.
        boolean temp = devicePolicyManager.isSecurityLoggingEnabled(adminComponent);
        if (stringify) {
            outputBundle.putString("isSecurityLoggingEnabled", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isSecurityLoggingEnabled", temp);
        }
    }


    //Parameters: none required
    private void readResetPasswordTokenActive(boolean stringify, Bundle outputBundle) {
        // Declared without a value because the try and the catch each assign it before it is used.
        boolean temp;
        try{
            // An IllegalStateException from this call is logged and reported as false. A false
            // entry can therefore mean either an inactive token or the exception, and only the log
            // tells them apart.
            temp = devicePolicyManager.isResetPasswordTokenActive(adminComponent);
        }catch (IllegalStateException e){
            logger.log(ReportLogger.errorLevel, DevicePolicyDiagnostics.class, "Method 'isResetPasswordTokenActive' throws an IllegalStateException as token is not set", e);
            temp = false;
        }
        if (stringify) {
            outputBundle.putString("isResetPasswordTokenActive", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isResetPasswordTokenActive", temp);
        }
    }


    //Parameters: none required
    private void readBluetoothContactSharingDisabled(boolean stringify, Bundle outputBundle) {
        // getMethodDescriptions lists this only when the client package is profile owner.
        boolean temp = devicePolicyManager.getBluetoothContactSharingDisabled(adminComponent);
        if (stringify) {
            outputBundle.putString("getBluetoothContactSharingDisabled", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("getBluetoothContactSharingDisabled", temp);
        }
    }


    //Parameters: none required
    private void readCurrentFailedPasswordAttempts(boolean stringify, Bundle outputBundle) {
        // Takes no admin argument; the int count is stored natively or as decimal text.
        int temp = devicePolicyManager.getCurrentFailedPasswordAttempts();
        if (stringify) {
            outputBundle.putString("getCurrentFailedPasswordAttempts", String.valueOf(temp));
        } else {
            outputBundle.putInt("getCurrentFailedPasswordAttempts", temp);
        }
    }


    //Parameters: none required
    private void readKeepUninstalledPackages(boolean stringify, Bundle outputBundle) {
        // A null list is kept apart from an empty one, as in the other nullable list reads: "null"
        // versus "[]", or a null entry versus an empty ArrayList.
        List<String> temp = devicePolicyManager.getKeepUninstalledPackages(adminComponent);
        if (stringify) {
            outputBundle.putString("getKeepUninstalledPackages", temp != null ? Arrays.toString(temp.toArray()) : "null");
        } else {
            outputBundle.putStringArrayList("getKeepUninstalledPackages", temp != null ? new ArrayList<>(temp) : null);
        }
    }


    //Parameters: none required
    private void readMeteredDataDisabledPackages(boolean stringify, Bundle outputBundle) {
        // Converts the returned list without a null check, so this read expects the manager to
        // return a list.
        List<String> temp = devicePolicyManager.getMeteredDataDisabledPackages(adminComponent);
        if (stringify) {
            outputBundle.putString("getMeteredDataDisabledPackages", Arrays.toString(temp.toArray()));
        } else {
            outputBundle.putStringArrayList("getMeteredDataDisabledPackages", new ArrayList<>(temp));
        }
    }


    //Parameters: none required
    private void readBindDeviceAdminTargetUsers(boolean stringify, Bundle outputBundle) {
        // UserHandle is Parcelable, so the native branch stores the handles with
        // putParcelableArrayList; stringify uses each handle's toString inside the brackets.
        List<UserHandle> temp = devicePolicyManager.getBindDeviceAdminTargetUsers(adminComponent);
        if (stringify) {
            outputBundle.putString("getBindDeviceAdminTargetUsers", Arrays.toString(temp.toArray()));
        } else {
            outputBundle.putParcelableArrayList("getBindDeviceAdminTargetUsers", new ArrayList<>(temp));
        }
    }


    //Parameters: none required
    private void readCrossProfileWidgetProviders(boolean stringify, Bundle outputBundle) {
        // Converts the returned list directly, like the metered-data read; getMethodDescriptions
        // lists it only when the client package is profile owner.
        List<String> temp = devicePolicyManager.getCrossProfileWidgetProviders(adminComponent);
        if (stringify) {
            outputBundle.putString("getCrossProfileWidgetProviders", Arrays.toString(temp.toArray()));
        } else {
            outputBundle.putStringArrayList("getCrossProfileWidgetProviders", new ArrayList<>(temp));
        }
    }

    //Parameters: none required
    @TargetApi(Build.VERSION_CODES.R)
    private void readCrossProfilePackages(boolean stringify, Bundle outputBundle) {
        // Marked for API R; getMethodDescriptions offers it only on R or later. The Set's
        // iteration order decides the order of the copied list and of the stringified text.
        Set<String> temp = devicePolicyManager.getCrossProfilePackages(adminComponent);
        if (stringify) {
            outputBundle.putString("getCrossProfilePackages", Arrays.toString(temp.toArray()));
        } else {
            outputBundle.putStringArrayList("getCrossProfilePackages", new ArrayList<>(temp));
        }
    }


    //Parameters: none required
    private void readAutoTimeRequired(boolean stringify, Bundle outputBundle) {
        // Device-wide flag read without an admin argument.
        boolean temp = devicePolicyManager.getAutoTimeRequired();
        if (stringify) {
            outputBundle.putString("getAutoTimeRequired", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("getAutoTimeRequired", temp);
        }
    }


    //Parameters: none required
    private void readMaximumTimeToLock(boolean stringify, Bundle outputBundle) {
        // The timeout is a long, stored with putLong or as decimal text, with no unit conversion
        // applied.
        long temp = devicePolicyManager.getMaximumTimeToLock(adminComponent);
        if (stringify) {
            outputBundle.putString("getMaximumTimeToLock", String.valueOf(temp));
        } else {
            outputBundle.putLong("getMaximumTimeToLock", temp);
        }
    }

    /**
     * Lazily builds the single instance. The Context of the first call is the one the manager and
     * the admin component come from.
     */
    public static DevicePolicyDiagnostics getInstance(Context context) {
        if (instance == null) {
            instance = new DevicePolicyDiagnostics(context);
        }
        return instance;
    }

    //Parameters: none required
    private void readInstalledCaCerts(boolean stringify, Bundle outputBundle) {
        // Each certificate comes back as raw bytes, which a Bundle string list cannot hold, so
        // every one is Base64 encoded before it is stored.
        List<byte[]> listOfBytes = devicePolicyManager.getInstalledCaCerts(adminComponent);

        ArrayList<String> base64Array = new ArrayList<>();
        // Base64.DEFAULT wraps long output and ends it with a newline, so each entry contains
        // newline characters. With two certificates the stringified text looks like "[X\n, Y\n]",
        // where X and Y are the encodings.
        for (byte[] temp : listOfBytes) {
            base64Array.add(Base64.encodeToString(temp, Base64.DEFAULT));
        }

        if (stringify) {
            outputBundle.putString("getInstalledCaCerts", Arrays.toString(base64Array.toArray()));
        } else {
            // base64Array is built fresh in this call, so it is stored directly without another
            // copy.
            outputBundle.putStringArrayList("getInstalledCaCerts", base64Array);
        }
    }

    //Parameters: none required
    private void readMaximumFailedPasswordsForWipe(boolean stringify, Bundle outputBundle) {
        // The int limit is stored natively or as decimal text; getMethodDescriptions lists it only
        // while the admin component is active.
        int temp = devicePolicyManager.getMaximumFailedPasswordsForWipe(adminComponent);
        if (stringify) {
            outputBundle.putString("getMaximumFailedPasswordsForWipe", String.valueOf(temp));
        } else {
            outputBundle.putInt("getMaximumFailedPasswordsForWipe", temp);
        }
    }


    //Parameters: String PackageName
    private void readApplicationRestrictions(String packageName, boolean stringify, Bundle outputBundle) {
        // Restrictions are read for packageName under this admin. stringify relies on
        // Bundle.toString for the text; the native branch stores the returned Bundle as a nested
        // Bundle.
        Bundle temp = devicePolicyManager.getApplicationRestrictions(adminComponent, packageName);
        if (stringify) {
            outputBundle.putString("getApplicationRestrictions", temp.toString());
        } else {
            outputBundle.putBundle("getApplicationRestrictions", temp);
        }
    }


    //Parameters: none required
    private void readPasswordHistoryLength(boolean stringify, Bundle outputBundle) {
        // Int value stored natively or as decimal text; offered only while the admin component is
        // active.
        int temp = devicePolicyManager.getPasswordHistoryLength(adminComponent);
        if (stringify) {
            outputBundle.putString("getPasswordHistoryLength", String.valueOf(temp));
        } else {
            outputBundle.putInt("getPasswordHistoryLength", temp);
        }
    }


    //Parameters: none required
    private void readPasswordExpirationTimeout(boolean stringify, Bundle outputBundle) {
        // The long timeout is stored as returned, with putLong or as decimal text.
        long temp = devicePolicyManager.getPasswordExpirationTimeout(adminComponent);
        if (stringify) {
            outputBundle.putString("getPasswordExpirationTimeout", String.valueOf(temp));
        } else {
            outputBundle.putLong("getPasswordExpirationTimeout", temp);
        }
    }


    //Parameters: none required
    private void readPasswordExpiration(boolean stringify, Bundle outputBundle) {
        // The expiration value is a long, stored as returned with no date formatting.
        long temp = devicePolicyManager.getPasswordExpiration(adminComponent);
        if (stringify) {
            outputBundle.putString("getPasswordExpiration", String.valueOf(temp));
        } else {
            outputBundle.putLong("getPasswordExpiration", temp);
        }
    }


    //Parameters: none required
    private void readPasswordMinimumSymbols(boolean stringify, Bundle outputBundle) {
        // Int minimum stored natively or as decimal text; offered only while the admin component
        // is active.
        int temp = devicePolicyManager.getPasswordMinimumSymbols(adminComponent);
        if (stringify) {
            outputBundle.putString("getPasswordMinimumSymbols", String.valueOf(temp));
        } else {
            outputBundle.putInt("getPasswordMinimumSymbols", temp);
        }
    }


    //Parameters: none required
    private void readPasswordMinimumNumeric(boolean stringify, Bundle outputBundle) {
        // Same int handling as the other password minimum reads.
        int temp = devicePolicyManager.getPasswordMinimumNumeric(adminComponent);
        if (stringify) {
            outputBundle.putString("getPasswordMinimumNumeric", String.valueOf(temp));
        } else {
            outputBundle.putInt("getPasswordMinimumNumeric", temp);
        }
    }


    //Parameters: none required
    private void readPasswordMinimumNonLetter(boolean stringify, Bundle outputBundle) {
        // Same int handling as the other password minimum reads.
        int temp = devicePolicyManager.getPasswordMinimumNonLetter(adminComponent);
        if (stringify) {
            outputBundle.putString("getPasswordMinimumNonLetter", String.valueOf(temp));
        } else {
            outputBundle.putInt("getPasswordMinimumNonLetter", temp);
        }
    }


    //Parameters: String packageName, String permission
    private void readPermissionGrantState(String packageName, String permission, boolean stringify, Bundle outputBundle) {
        // Both strings come from the list that dispatchCalls checks has at least two elements; the
        // int grant state is reported unchanged.
        int temp = devicePolicyManager.getPermissionGrantState(adminComponent, packageName, permission);
        if (stringify) {
            outputBundle.putString("getPermissionGrantState", String.valueOf(temp));
        } else {
            outputBundle.putInt("getPermissionGrantState", temp);
        }
    }


    //Parameters: none required
    private void readPendingSystemUpdate(boolean stringify, Bundle outputBundle) {
        // SystemUpdateInfo is Parcelable, so the native branch stores it with putParcelable. A
        // null answer becomes the text "null" or a null parcelable entry.
        SystemUpdateInfo tempSystemUpdateInfo = devicePolicyManager.getPendingSystemUpdate(adminComponent);
        if (stringify) {
            outputBundle.putString("getPendingSystemUpdate", tempSystemUpdateInfo != null ? tempSystemUpdateInfo.toString() : "null");
        } else {
            outputBundle.putParcelable("getPendingSystemUpdate", tempSystemUpdateInfo);
        }
    }


    //Parameters: none required
    private void readPasswordQuality(boolean stringify, Bundle outputBundle) {
        // The quality is an int code, stored unchanged or as decimal text.
        int temp = devicePolicyManager.getPasswordQuality(adminComponent);
        if (stringify) {
            outputBundle.putString("getPasswordQuality", String.valueOf(temp));
        } else {
            outputBundle.putInt("getPasswordQuality", temp);
        }
    }


    //Parameters: none required
    private void readPasswordMinimumUpperCase(boolean stringify, Bundle outputBundle) {
        // Same int handling as the other password minimum reads.
        int temp = devicePolicyManager.getPasswordMinimumUpperCase(adminComponent);
        if (stringify) {
            outputBundle.putString("getPasswordMinimumUpperCase", String.valueOf(temp));
        } else {
            outputBundle.putInt("getPasswordMinimumUpperCase", temp);
        }
    }


    //Parameters: none required
    private void readSecondaryUsers(boolean stringify, Bundle outputBundle) {
        // A list of UserHandle parcelables that keeps null apart from empty, as the other nullable
        // list reads do; getMethodDescriptions lists it only for a device owner.
        List<UserHandle> temp = devicePolicyManager.getSecondaryUsers(adminComponent);
        if (stringify) {
            outputBundle.putString("getSecondaryUsers", temp != null ? Arrays.toString(temp.toArray()) : "null");
        } else {
            outputBundle.putParcelableArrayList("getSecondaryUsers", temp != null ? new ArrayList<>(temp) : null);
        }
    }


    //Parameters: none required
    private void readScreenCaptureDisabled(boolean stringify, Bundle outputBundle) {
        // Boolean stored natively or as "true"/"false"; offered only while the admin component is
        // active.
        boolean temp = devicePolicyManager.getScreenCaptureDisabled(adminComponent);
        if (stringify) {
            outputBundle.putString("getScreenCaptureDisabled", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("getScreenCaptureDisabled", temp);
        }
    }


    //Parameters: none required
    private void readRequiredStrongAuthTimeout(boolean stringify, Bundle outputBundle) {
        // The long timeout is stored as returned, natively or as decimal text.
        long temp = devicePolicyManager.getRequiredStrongAuthTimeout(adminComponent);
        if (stringify) {
            outputBundle.putString("getRequiredStrongAuthTimeout", String.valueOf(temp));
        } else {
            outputBundle.putLong("getRequiredStrongAuthTimeout", temp);
        }
    }


    //Parameters: none required
    private void readPermittedInputMethods(boolean stringify, Bundle outputBundle) {
        // A null list and an empty list stringify to "null" and "[]" respectively.
        List<String> temp = devicePolicyManager.getPermittedInputMethods(adminComponent);
        if (stringify) {
            outputBundle.putString("getPermittedInputMethods", temp != null ? Arrays.toString(temp.toArray()) : "null");
        } else {
            outputBundle.putStringArrayList("getPermittedInputMethods", temp != null ? new ArrayList<>(temp) : null);
        }
    }


    //Parameters: none required
    private void readLogoutEnabled(boolean stringify, Bundle outputBundle) {
        // Takes no admin argument; getMethodDescriptions lists it only for a device owner.
        boolean temp = devicePolicyManager.isLogoutEnabled();
        if (stringify) {
            outputBundle.putString("isLogoutEnabled", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isLogoutEnabled", temp);
        }
    }


    //Parameters: none required
    private void readAffiliatedUser(boolean stringify, Bundle outputBundle) {
        // Takes no admin argument and is offered whatever the client's role is.
        boolean temp = devicePolicyManager.isAffiliatedUser();
        if (stringify) {
            outputBundle.putString("isAffiliatedUser", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isAffiliatedUser", temp);
        }
    }


    //Parameters: none required
    private void readUserRestrictions(boolean stringify, Bundle outputBundle) {
        // The restrictions come back as a Bundle, stored as a nested Bundle or, with stringify, as
        // Bundle.toString text.
        Bundle temp = devicePolicyManager.getUserRestrictions(adminComponent);
        if (stringify) {
            outputBundle.putString("getUserRestrictions", temp.toString());
        } else {
            outputBundle.putBundle("getUserRestrictions", temp);
        }
    }


    //Parameters: String agentPackage = null, String agentClass = null
    private void readTrustAgentConfiguration(ComponentName adminAgent, boolean stringify, Bundle outputBundle) {
       // Stays null when dispatchCalls could not build an agent component; the manager is not
       // called in that case and the entry reads "null" or holds a null list.
       List<PersistableBundle> temp = null;
       if (adminAgent != null){
           temp = devicePolicyManager.getTrustAgentConfiguration(adminComponent, adminAgent);
       }
        if (stringify) {
            // PersistableBundle is Parcelable, so the native branch can store the list with
            // putParcelableArrayList.
            outputBundle.putString("getTrustAgentConfiguration", temp != null ? Arrays.toString(temp.toArray()) : "null");
        } else {
            outputBundle.putParcelableArrayList("getTrustAgentConfiguration", temp != null ? new ArrayList<>(temp) : null);
        }
    }


    //Parameters: String packageName, String className
    private void readAdminActive(ComponentName admin, boolean stringify, Bundle outputBundle) {
        // Unlike most reads, this checks the component passed in, not this class's own admin
        // component. dispatchCalls passes null when the package or class string is empty.
        boolean temp = devicePolicyManager.isAdminActive(admin);
        if (stringify) {
            outputBundle.putString("isAdminActive", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isAdminActive", temp);
        }
    }


    //Parameters: String packageName
    private void readLockTaskPermitted(String packageName, boolean stringify, Bundle outputBundle) {
        // Takes a package String rather than the admin component.
        boolean temp = devicePolicyManager.isLockTaskPermitted(packageName);
        if (stringify) {
            outputBundle.putString("isLockTaskPermitted", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isLockTaskPermitted", temp);
        }
    }


    //Parameters: Action
    private void readProvisioningAllowed(String action, boolean stringify, Bundle outputBundle) {
        // Declared without a value because the try and the catch each assign it before it is used.
        boolean temp;
        try{
            // An IllegalArgumentException for this action is logged and reported as false, so
            // false alone does not show whether the action was refused or rejected.
            temp = devicePolicyManager.isProvisioningAllowed(action);
        }catch (IllegalArgumentException e) {
            logger.log(ReportLogger.errorLevel, DevicePolicyDiagnostics.class, "Method 'isProvisioningAllowed' throws an IllegalArgumentException", e);
            temp = false;
        }
        if (stringify) {
            outputBundle.putString("isProvisioningAllowed", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isProvisioningAllowed", temp);
        }
    }


    //Parameters: String packageName
    private void readProfileOwnerApp(String packageName, boolean stringify, Bundle outputBundle) {
        // Takes a package String rather than the admin component; the boolean is stored natively
        // or as text.
        boolean temp = devicePolicyManager.isProfileOwnerApp(packageName);
        if (stringify) {
            outputBundle.putString("isProfileOwnerApp", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isProfileOwnerApp", temp);
        }
    }


    //Parameters: none required
    private void readEphemeralUser(boolean stringify, Bundle outputBundle) {
        // getMethodDescriptions lists this only when the client package is profile owner.
        boolean temp = devicePolicyManager.isEphemeralUser(adminComponent);
        if (stringify) {
            outputBundle.putString("isEphemeralUser", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isEphemeralUser", temp);
        }
    }


    //Parameters: none required
    private void readActivePasswordSufficient(boolean stringify, Bundle outputBundle) {
        // Takes no admin argument; offered only while the admin component is active.
        boolean temp = devicePolicyManager.isActivePasswordSufficient();
        if (stringify) {
            outputBundle.putString("isActivePasswordSufficient", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isActivePasswordSufficient", temp);
        }
    }


    //Parameters: none required
    private void readTransferOwnershipBundle(boolean stringify, Bundle outputBundle) {
        // A null bundle becomes the text "null" or a null parcelable entry.
        PersistableBundle temp = devicePolicyManager.getTransferOwnershipBundle();
        if (stringify) {
            outputBundle.putString("getTransferOwnershipBundle", temp != null ? temp.toString() : "null");
        } else {
            outputBundle.putParcelable("getTransferOwnershipBundle", temp);
        }
    }


    //Parameters: none required
    private void readSystemUpdatePolicy(boolean stringify, Bundle outputBundle) {
        // Device-wide, with no admin argument. A null policy becomes "null" or a null parcelable,
        // and a non-null one is stored as a parcelable or its toString text.
        SystemUpdatePolicy temp = devicePolicyManager.getSystemUpdatePolicy();
        if (stringify) {
            outputBundle.putString("getSystemUpdatePolicy", temp != null ? temp.toString() : "null");
        } else {
            outputBundle.putParcelable("getSystemUpdatePolicy", temp);
        }
    }


    //Parameters: String packageName
    private void readDeviceOwnerApp(String packageName, boolean stringify, Bundle outputBundle) {
        // Takes a package String rather than the admin component.
        boolean temp = devicePolicyManager.isDeviceOwnerApp(packageName);
        if (stringify) {
            outputBundle.putString("isDeviceOwnerApp", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isDeviceOwnerApp", temp);
        }
    }


    //Parameters: String packageName
    private void readPackageSuspended(String packageName, boolean stringify, Bundle outputBundle) {
        // Declared without a value because the try and the catch each assign it before it is used.
        boolean temp;
        try {
            // NameNotFoundException is checked for this call, so it must be caught. The package is
            // then reported as not suspended, and the cause is left in the log.
            temp = devicePolicyManager.isPackageSuspended(adminComponent, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            logger.log(ReportLogger.errorLevel, DevicePolicyDiagnostics.class, "Method 'isPackageSuspended' throws a NameNotFoundException", e);
            temp = false;
        }
        if (stringify) {
            outputBundle.putString("isPackageSuspended", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isPackageSuspended", temp);
        }
    }


    //Parameters: none required
    private void readOverrideApnEnabled(boolean stringify, Bundle outputBundle) {
        // getMethodDescriptions lists this only when the client package is device owner.
        boolean temp = devicePolicyManager.isOverrideApnEnabled(adminComponent);
        if (stringify) {
            outputBundle.putString("isOverrideApnEnabled", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isOverrideApnEnabled", temp);
        }
    }


    //Parameters: none required
    private void readUsingUnifiedPassword(boolean stringify, Bundle outputBundle) {
        // getMethodDescriptions lists this only when the client package is profile owner.
        boolean temp = devicePolicyManager.isUsingUnifiedPassword(adminComponent);
        if (stringify) {
            outputBundle.putString("isUsingUnifiedPassword", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("isUsingUnifiedPassword", temp);
        }
    }


    //Parameters: none required
    private void readCrossProfileContactsSearchDisabled(boolean stringify, Bundle outputBundle) {
        // Boolean stored natively or as text; offered only for a profile owner.
        boolean temp = devicePolicyManager.getCrossProfileContactsSearchDisabled(adminComponent);
        if (stringify) {
            outputBundle.putString("getCrossProfileContactsSearchDisabled", String.valueOf(temp));
        } else {
            outputBundle.putBoolean("getCrossProfileContactsSearchDisabled", temp);
        }
    }


    //Parameters: none required
    private void readCrossProfileCallerIdDisabled(boolean stringify, Bundle outputBundle) {
        // Boolean stored natively or as text; offered only for a profile owner.
        boolean tempCrossProfileCallerIdDisabled = devicePolicyManager.getCrossProfileCallerIdDisabled(adminComponent);
        if (stringify) {
            outputBundle.putString("getCrossProfileCallerIdDisabled", String.valueOf(tempCrossProfileCallerIdDisabled));
        } else {
            outputBundle.putBoolean("getCrossProfileCallerIdDisabled", tempCrossProfileCallerIdDisabled);
        }
    }


    //Parameters: none required
    private void readAlwaysOnVpnPackage(Bundle outputBundle) {
        // Written as a String whatever stringify says; a null answer gives a null String entry.
        outputBundle.putString("getAlwaysOnVpnPackage", devicePolicyManager.getAlwaysOnVpnPackage(adminComponent));
    }


    //Parameters: none required
    private void readLongSupportMessage(Bundle outputBundle) {
        // CharSequence cast to String and stored whatever stringify says.
        outputBundle.putString("getLongSupportMessage", (String) devicePolicyManager.getLongSupportMessage(adminComponent));
    }


    //Parameters: none required
    private void readEndUserSessionMessage(Bundle outputBundle) {
        // CharSequence cast to String and stored whatever stringify says; offered only for a
        // device owner.
        outputBundle.putString("getEndUserSessionMessage", (String) devicePolicyManager.getEndUserSessionMessage(adminComponent));
    }


    //Parameters: none required
    private void readDeviceOwnerLockScreenInfo(Bundle outputBundle) {
        // Takes no admin argument; the CharSequence answer is cast and stored as a String.
        outputBundle.putString("getDeviceOwnerLockScreenInfo", (String) devicePolicyManager.getDeviceOwnerLockScreenInfo());
    }


    //Parameters: none required
    private void readLockTaskPackages(boolean stringify, Bundle outputBundle) {
        // A String[] is Serializable, so the native branch stores the array itself with
        // putSerializable; stringify passes the array straight to Arrays.toString.
        String[] temp = devicePolicyManager.getLockTaskPackages(adminComponent);
        if (stringify) {
            outputBundle.putString("getLockTaskPackages", Arrays.toString(temp));
        } else {
            outputBundle.putSerializable("getLockTaskPackages", temp);
        }
    }


    //Parameters: none required
    private void readAffiliationIds(boolean stringify, Bundle outputBundle) {
        // Converts the returned Set directly; its iteration order sets the order of the list and
        // of the text.
        Set<String> temp = devicePolicyManager.getAffiliationIds(adminComponent);
        if (stringify) {
            outputBundle.putString("getAffiliationIds", Arrays.toString(temp.toArray()));
        } else {
            outputBundle.putStringArrayList("getAffiliationIds", new ArrayList<>(temp));
        }
    }


    //Parameters: none required
    private void readCrossProfileCalendarPackages(boolean stringify, Bundle outputBundle) {
        // Same Set-to-list conversion as the affiliation id read; offered only for a profile
        // owner.
        Set<String> temp = devicePolicyManager.getCrossProfileCalendarPackages(adminComponent);
        if (stringify) {
            outputBundle.putString("getCrossProfileCalendarPackages", Arrays.toString(temp.toArray()));
        } else {
            outputBundle.putStringArrayList("getCrossProfileCalendarPackages", new ArrayList<>(temp));
        }
    }


    //Parameters: none required
    private void readCameraDisabled(boolean stringify, Bundle outputBundle) {
        // Boolean stored natively or as text; offered only while the admin component is active.
        boolean tempDpmMDMState = devicePolicyManager.getCameraDisabled(adminComponent);
        if (stringify) {
            outputBundle.putString("getCameraDisabled", String.valueOf(tempDpmMDMState));
        } else {
            outputBundle.putBoolean("getCameraDisabled", tempDpmMDMState);
        }
    }


    //Parameters: none required
    private void readActiveAdmins(boolean stringify, Bundle outputBundle) {
        // Lists active admins without an admin argument; null is kept apart from an empty list,
        // and each ComponentName is stored as a parcelable.
        List<ComponentName> temp = devicePolicyManager.getActiveAdmins();
        if (stringify) {
            outputBundle.putString("getActiveAdmins", temp != null ? Arrays.toString(temp.toArray()) : "null");
        } else {
            outputBundle.putParcelableArrayList("getActiveAdmins", temp != null ? new ArrayList<>(temp) : null);
        }
    }


    //Parameters: none required
    private void readLockTaskFeatures(boolean stringify, Bundle outputBundle) {
        // The features value is an int, reported unchanged.
        int temp = devicePolicyManager.getLockTaskFeatures(adminComponent);
        if (stringify) {
            outputBundle.putString("getLockTaskFeatures", String.valueOf(temp));
        } else {
            outputBundle.putInt("getLockTaskFeatures", temp);
        }
    }


    //Parameters: String packageName
    private void readDelegatedScopes(String packageName, boolean stringify, Bundle outputBundle) {
        // Starts empty, so any failure leaves an empty list; the output is then "[]" or an empty
        // ArrayList, never a null entry.
        ArrayList<String> temp = new ArrayList<>();
        try {
            // Catching Exception covers every failure of this step, including a null answer given
            // to addAll, which throws NullPointerException.
            temp.addAll(devicePolicyManager.getDelegatedScopes(adminComponent, packageName));
        } catch (Exception e) {
            logger.log(ReportLogger.errorLevel, DevicePolicyDiagnostics.class, "getDelegatedScopes() throws exception\n", e);
        }
        if (stringify) {
            outputBundle.putString("getDelegatedScopes", Arrays.toString(temp.toArray()));
        } else {
            outputBundle.putStringArrayList("getDelegatedScopes", new ArrayList<>(temp));
        }
    }


    //Parameters: String delegationScope
    private void readDelegatePackages(String delegationScope, boolean stringify, Bundle outputBundle) {
        // Starts null, so a failure and a null answer give the same result: "null" or a null
        // entry.
        List<String> temp = null;
        try {
            temp = devicePolicyManager.getDelegatePackages(adminComponent, delegationScope);
        } catch (Exception e) {
            logger.log(ReportLogger.errorLevel, DevicePolicyDiagnostics.class, "getDelegatePackages() throws exception\n", e);
        }
        if (stringify) {
            outputBundle.putString("getDelegatePackages", temp != null ? Arrays.toString(temp.toArray()) : "null");
        } else {
            outputBundle.putStringArrayList("getDelegatePackages", temp != null ? new ArrayList<>(temp) : null);
        }
    }


    //Parameters: none required
    private void readKeyguardDisabledFeatures(boolean stringify, Bundle outputBundle) {
        // The disabled features value is an int, stored unchanged or as decimal text.
        int tempKeyguard = devicePolicyManager.getKeyguardDisabledFeatures(adminComponent);
        if (stringify) {
            outputBundle.putString("getKeyguardDisabledFeatures", String.valueOf(tempKeyguard));
        } else {
            outputBundle.putInt("getKeyguardDisabledFeatures", tempKeyguard);
        }
    }


    //Parameters: none required
    private void readAccountTypesWithManagementDisabled(boolean stringify, Bundle outputBundle) {
        // Takes no admin argument; the String[] is stored as a Serializable, like the lock-task
        // package read.
        String[] temp = devicePolicyManager.getAccountTypesWithManagementDisabled();
        if (stringify) {
            outputBundle.putString("getAccountTypesWithManagementDisabled", Arrays.toString(temp));
        } else {
            outputBundle.putSerializable("getAccountTypesWithManagementDisabled", temp);
        }
    }


    //Parameters: none required
    private void readOverrideApns(boolean stringify, Bundle outputBundle) {
        // ApnSetting is Parcelable; a null list is kept apart from an empty one.
        List<ApnSetting> temp = devicePolicyManager.getOverrideApns(adminComponent);
        if (stringify) {
            outputBundle.putString("getOverrideApns", temp != null ? Arrays.toString(temp.toArray()) : "null");
        } else {
            outputBundle.putParcelableArrayList("getOverrideApns", temp != null ? new ArrayList<>(temp) : null);
        }
    }


    //Parameters: none required
    private void readOrganizationName(Bundle outputBundle) {
       // Written as a String whatever stringify says, after casting the CharSequence answer.
       outputBundle.putString("getOrganizationName", (String) devicePolicyManager.getOrganizationName(adminComponent));
    }


    //Parameters: none required
    private void readOrganizationColor(boolean stringify, Bundle outputBundle) {
        // The color is stored as an int. stringify writes the signed decimal value, so a color
        // with the top bit set prints as a negative number.
        int temp = devicePolicyManager.getOrganizationColor(adminComponent);
        if (stringify) {
            outputBundle.putString("getOrganizationColor", String.valueOf(temp));
        } else {
            outputBundle.putInt("getOrganizationColor", temp);
        }
    }


    //Parameters: none required
    private void readPasswordMinimumLowerCase(boolean stringify, Bundle outputBundle) {
        // Same int handling as the other password minimum reads.
        int temp = devicePolicyManager.getPasswordMinimumLowerCase(adminComponent);
        if (stringify) {
            outputBundle.putString("getPasswordMinimumLowerCase", String.valueOf(temp));
        } else {
            outputBundle.putInt("getPasswordMinimumLowerCase", temp);
        }
    }


    //Parameters: none required
    private void readPasswordMinimumLetters(boolean stringify, Bundle outputBundle) {
        // Same int handling as the other password minimum reads.
        int temp = devicePolicyManager.getPasswordMinimumLetters(adminComponent);
        if (stringify) {
            outputBundle.putString("getPasswordMinimumLetters", String.valueOf(temp));
        } else {
            outputBundle.putInt("getPasswordMinimumLetters", temp);
        }
    }


    //Parameters: none required
    private void readPasswordMinimumLength(boolean stringify, Bundle outputBundle) {
        // Same int handling as the other password minimum reads.
        int temp = devicePolicyManager.getPasswordMinimumLength(adminComponent);
        if (stringify) {
            outputBundle.putString("getPasswordMinimumLength", String.valueOf(temp));
        } else {
            outputBundle.putInt("getPasswordMinimumLength", temp);
        }
    }


    //Parameters: int passwordQuality
    private void readPasswordMaximumLength(int passwordQuality, boolean stringify, Bundle outputBundle) {
        // Takes a password quality instead of the admin component. The value comes from
        // dispatchCalls, which parses a String or reads an int, and uses -1 when parsing fails.
        int temp = devicePolicyManager.getPasswordMaximumLength(passwordQuality);
        if (stringify) {
            outputBundle.putString("getPasswordMaximumLength", String.valueOf(temp));
        } else {
            outputBundle.putInt("getPasswordMaximumLength", temp);
        }
    }
    //endregion

    /**
     * Calls the methods by the method description passed through the bundle's key.
     *
     * @param stringify If the requested datatype of the output bundle is String
     * @param inputBundle The bundle with requested methods
     * @return Bundle with the methods' responses in it
     */
    public Bundle dispatchCalls(boolean stringify, Bundle inputBundle) {
        // A fresh output per call, so results never carry over between calls. Each handled key
        // adds one entry named after that key, except a permission-grant request with too few
        // parameters, which adds none.
        Bundle outputBundle = new Bundle();
        // A null input gives an empty Bundle rather than an exception.
        if (inputBundle == null) return outputBundle;

        // Each key picks the query, and the value stored under it is that query's parameter, if it
        // has one. Order does not matter because every answer goes under its own key. An exception
        // that a read does not catch itself leaves this method, and later keys are then not
        // processed.
        for (String method : inputBundle.keySet()) {
            switch (method) {
                case "getPermittedCrossProfileNotificationListeners":
                    readPermittedCrossProfileNotificationListeners(stringify, outputBundle);
                    break;
                case "getPermittedAccessibilityServices":
                    readPermittedAccessibilityServices(stringify, outputBundle);
                    break;
                case "getPermissionPolicy":
                    readPermissionPolicy(stringify, outputBundle);
                    break;
                case "getStorageEncryptionStatus":
                    readStorageEncryptionStatus(stringify, outputBundle);
                    break;
                case "getStartUserSessionMessage":
                    readStartUserSessionMessage(outputBundle);
                    break;
                case "getShortSupportMessage":
                    readShortSupportMessage(outputBundle);
                    break;
                case "hasGrantedPolicy":
                    // Declared at switch scope so both branches below can assign it before the
                    // call.
                    int policyType;
                    // A String value is parsed as an int; any other value is read with getInt. For
                    // example "4" gives 4, "x" gives -1 plus a log entry, and an int 4 stored with
                    // putInt gives 4, because getString returns null for a non-String value.
                    if (inputBundle.getString(method) != null) {
                        String temp = inputBundle.getString(method);
                        try {
                            policyType = Integer.parseInt(temp);
                        } catch (NumberFormatException e) {
                            policyType = -1;
                            logger.log(ReportLogger.errorLevel, DevicePolicyDiagnostics.class, method + " throws a NumberFormatException");
                        }
                    } else {
                        // getInt returns 0 when the value under the key is neither a String nor an
                        // int.
                        policyType = inputBundle.getInt(method);
                    }
                    readHasGrantedPolicy(policyType, stringify, outputBundle);
                    break;
                case "isDeviceIdAttestationSupported":
                    readDeviceIdAttestationSupported(stringify, outputBundle);
                    break;
                case "isNetworkLoggingEnabled":
                    readNetworkLoggingEnabled(stringify, outputBundle);
                    break;
                case "isUninstallBlocked":
                    // getString returns null for a value that is not a String, and that null is
                    // passed on.
                    readUninstallBlocked(inputBundle.getString(method), stringify, outputBundle);
                    break;
                case "isMasterVolumeMuted":
                    readMasterVolumeMuted(stringify, outputBundle);
                    break;
                case "isBackupServiceEnabled":
                    readBackupServiceEnabled(stringify, outputBundle);
                    break;
                case "hasCaCertInstalled":
                    // From API 33 the typed getSerializable lookup is used; below it the compat
                    // helper supplies the value, which is cast to byte[].
                    readCaCertInstalled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? inputBundle.getSerializable(method, byte[].class) : (byte[]) PlatformCompat.getSerializable(inputBundle, method), outputBundle);
                    break;
                case "getWifiMacAddress":
                    readWifiMacAddress(outputBundle);
                    break;
                case "isApplicationHidden":
                    readApplicationHidden(inputBundle.getString(method), stringify, outputBundle);
                    break;
                case "isManagedProfile":
                    readManagedProfile(stringify, outputBundle);
                    break;
                case "isSecurityLoggingEnabled":
                    readSecurityLoggingEnabled(stringify, outputBundle);
                    break;
                case "isResetPasswordTokenActive":
                    readResetPasswordTokenActive(stringify, outputBundle);
                    break;
                case "getBluetoothContactSharingDisabled":
                    readBluetoothContactSharingDisabled(stringify, outputBundle);
                    break;
                case "getCurrentFailedPasswordAttempts":
                    readCurrentFailedPasswordAttempts(stringify, outputBundle);
                    break;
                case "getKeepUninstalledPackages":
                    readKeepUninstalledPackages(stringify, outputBundle);
                    break;
                case "getMeteredDataDisabledPackages":
                    readMeteredDataDisabledPackages(stringify, outputBundle);
                    break;
                case "getBindDeviceAdminTargetUsers":
                    readBindDeviceAdminTargetUsers(stringify, outputBundle);
                    break;
                case "getCrossProfileWidgetProviders":
                    readCrossProfileWidgetProviders(stringify, outputBundle);
                    break;
                case "getCrossProfilePackages":
                    readCrossProfilePackages(stringify, outputBundle);
                    break;
                case "getAutoTimeRequired":
                    readAutoTimeRequired(stringify, outputBundle);
                    break;
                case "getMaximumTimeToLock":
                    readMaximumTimeToLock(stringify, outputBundle);
                    break;
                case "getInstalledCaCerts":
                    readInstalledCaCerts(stringify, outputBundle);
                    break;
                case "getMaximumFailedPasswordsForWipe":
                    readMaximumFailedPasswordsForWipe(stringify, outputBundle);
                    break;
                case "getApplicationRestrictions":
                    // The single String parameter is the package whose restrictions are read.
                    readApplicationRestrictions(inputBundle.getString(method), stringify, outputBundle);
                    break;
                case "getPasswordHistoryLength":
                    readPasswordHistoryLength(stringify, outputBundle);
                    break;
                case "getPasswordExpirationTimeout":
                    readPasswordExpirationTimeout(stringify, outputBundle);
                    break;
                case "getPasswordExpiration":
                    readPasswordExpiration(stringify, outputBundle);
                    break;
                case "getPasswordMinimumSymbols":
                    readPasswordMinimumSymbols(stringify, outputBundle);
                    break;
                case "getPasswordMinimumNumeric":
                    readPasswordMinimumNumeric(stringify, outputBundle);
                    break;
                case "getPasswordMinimumNonLetter":
                    readPasswordMinimumNonLetter(stringify, outputBundle);
                    break;
                case "getPermissionGrantState":
                    // Expects a string list of package then permission; elements past the second
                    // are ignored. temp is declared at switch scope, which is why later cases name
                    // their locals temp2.
                    ArrayList<String> temp = inputBundle.getStringArrayList(method);
                    if (temp.size() < 2) {
                        logger.log(ReportLogger.warningLevel, DevicePolicyDiagnostics.class, "Not enough parameters for " + method);
                        // This break leaves the switch, not the for loop, so the remaining keys
                        // are still handled and this key gets no output entry.
                        break;
                    }
                    readPermissionGrantState(temp.get(0), temp.get(1), stringify, outputBundle);
                    break;
                case "getPendingSystemUpdate":
                    readPendingSystemUpdate(stringify, outputBundle);
                    break;
                case "getPasswordQuality":
                    readPasswordQuality(stringify, outputBundle);
                    break;
                case "getPasswordMinimumUpperCase":
                    readPasswordMinimumUpperCase(stringify, outputBundle);
                    break;
                case "getSecondaryUsers":
                    readSecondaryUsers(stringify, outputBundle);
                    break;
                case "getScreenCaptureDisabled":
                    readScreenCaptureDisabled(stringify, outputBundle);
                    break;
                case "getRequiredStrongAuthTimeout":
                    readRequiredStrongAuthTimeout(stringify, outputBundle);
                    break;
                case "getPermittedInputMethods":
                    readPermittedInputMethods(stringify, outputBundle);
                    break;
                case "isLogoutEnabled":
                    readLogoutEnabled(stringify, outputBundle);
                    break;
                case "isAffiliatedUser":
                    readAffiliatedUser(stringify, outputBundle);
                    break;
                case "getUserRestrictions":
                    readUserRestrictions(stringify, outputBundle);
                    break;
                // Braces give the case its own scope for agentComponent, but the switch-level temp
                // is still visible here, hence temp2.
                case "getTrustAgentConfiguration": {
                    ComponentName agentComponent = null;
                    // Three input forms are accepted: a ComponentName parcelable read with the
                    // typed lookup on API 33 and later, the same read through the compat helper on
                    // older releases, or a string list holding the package then the class.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && inputBundle.getParcelable(method, ComponentName.class) != null) {
                        agentComponent = inputBundle.getParcelable(method, ComponentName.class);
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && PlatformCompat.getParcelable(inputBundle, method) != null) {
                        agentComponent = (ComponentName) PlatformCompat.getParcelable(inputBundle, method);
                    } else {
                        //Legacy handling returns an array list.
                        ArrayList<String> temp2 = inputBundle.getStringArrayList(method);
                        // Reached when neither lookup found a ComponentName; the value is then
                        // read as a string list.
                        String agentPackage = temp2.get(0);
                        String agentClass = temp2.get(1);

                        // A null or empty package or class leaves agentComponent null, so
                        // readTrustAgentConfiguration skips the manager call.
                        if (!TextUtils.isEmpty(agentPackage) && !TextUtils.isEmpty(agentClass)) {
                            agentComponent = new ComponentName(agentPackage, agentClass);
                        }
                    }
                    readTrustAgentConfiguration(agentComponent, stringify, outputBundle);
                    break;
                }
                // Accepts the same three input forms as the trust agent case; the component built
                // here is the admin whose active state is checked.
                case "isAdminActive": {
                    ComponentName adminAgent = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && inputBundle.getParcelable(method, ComponentName.class) != null) {
                        adminAgent = inputBundle.getParcelable(method, ComponentName.class);
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && PlatformCompat.getParcelable(inputBundle, method) != null) {
                        adminAgent = (ComponentName) PlatformCompat.getParcelable(inputBundle, method);
                    } else {
                        ArrayList<String> temp2 = inputBundle.getStringArrayList(method);
                        String packageName2 = temp2.get(0);
                        String className = temp2.get(1);
                        // Null or empty parts leave adminAgent null, and readAdminActive passes it
                        // to the manager as it is.
                        if (!TextUtils.isEmpty(packageName2) && !TextUtils.isEmpty(className)) {
                            adminAgent = new ComponentName(packageName2, className);
                        }
                    }
                    readAdminActive(adminAgent, stringify, outputBundle);
                    break;
                }
                case "isLockTaskPermitted":
                    readLockTaskPermitted(inputBundle.getString(method), stringify, outputBundle);
                    break;
                case "isProvisioningAllowed":
                    readProvisioningAllowed(inputBundle.getString(method), stringify, outputBundle);
                    break;
                case "isProfileOwnerApp":
                    readProfileOwnerApp(inputBundle.getString(method), stringify, outputBundle);
                    break;
                case "isEphemeralUser":
                    readEphemeralUser(stringify, outputBundle);
                    break;
                case "isActivePasswordSufficient":
                    readActivePasswordSufficient(stringify, outputBundle);
                    break;
                case "getTransferOwnershipBundle":
                    readTransferOwnershipBundle(stringify, outputBundle);
                    break;
                case "getSystemUpdatePolicy":
                    readSystemUpdatePolicy(stringify, outputBundle);
                    break;
                case "isDeviceOwnerApp":
                    readDeviceOwnerApp(inputBundle.getString(method), stringify, outputBundle);
                    break;
                case "isPackageSuspended":
                    readPackageSuspended(inputBundle.getString(method), stringify, outputBundle);
                    break;
                case "isOverrideApnEnabled":
                    readOverrideApnEnabled(stringify, outputBundle);
                    break;
                case "isUsingUnifiedPassword":
                    readUsingUnifiedPassword(stringify, outputBundle);
                    break;
                case "getCrossProfileContactsSearchDisabled":
                    readCrossProfileContactsSearchDisabled(stringify, outputBundle);
                    break;
                case "getCrossProfileCallerIdDisabled":
                    readCrossProfileCallerIdDisabled(stringify, outputBundle);
                    break;
                case "getAlwaysOnVpnPackage":
                    readAlwaysOnVpnPackage(outputBundle);
                    break;
                case "getLongSupportMessage":
                    readLongSupportMessage(outputBundle);
                    break;
                case "getEndUserSessionMessage":
                    readEndUserSessionMessage(outputBundle);
                    break;
                case "getDeviceOwnerLockScreenInfo":
                    readDeviceOwnerLockScreenInfo(outputBundle);
                    break;
                case "getLockTaskPackages":
                    readLockTaskPackages(stringify, outputBundle);
                    break;
                case "getAffiliationIds":
                    readAffiliationIds(stringify, outputBundle);
                    break;
                case "getCrossProfileCalendarPackages":
                    readCrossProfileCalendarPackages(stringify, outputBundle);
                    break;
                case "getCameraDisabled":
                    readCameraDisabled(stringify, outputBundle);
                    break;
                case "getActiveAdmins":
                    readActiveAdmins(stringify, outputBundle);
                    break;
                case "getLockTaskFeatures":
                    readLockTaskFeatures(stringify, outputBundle);
                    break;
                case "getDelegatedScopes":
                    // The single String parameter is the delegated package whose scopes are read.
                    readDelegatedScopes(inputBundle.getString(method), stringify, outputBundle);
                    break;
                case "getDelegatePackages":
                    // Here the single String parameter is a delegation scope, not a package.
                    readDelegatePackages(inputBundle.getString(method), stringify, outputBundle);
                    break;
                case "getKeyguardDisabledFeatures":
                    readKeyguardDisabledFeatures(stringify, outputBundle);
                    break;
                case "getAccountTypesWithManagementDisabled":
                    readAccountTypesWithManagementDisabled(stringify, outputBundle);
                    break;
                case "getOverrideApns":
                    readOverrideApns(stringify, outputBundle);
                    break;
                case "getOrganizationName":
                    readOrganizationName(outputBundle);
                    break;
                case "getOrganizationColor":
                    readOrganizationColor(stringify, outputBundle);
                    break;
                case "getPasswordMinimumLowerCase":
                    readPasswordMinimumLowerCase(stringify, outputBundle);
                    break;
                case "getPasswordMinimumLetters":
                    readPasswordMinimumLetters(stringify, outputBundle);
                    break;
                case "getPasswordMinimumLength":
                    readPasswordMinimumLength(stringify, outputBundle);
                    break;
                case "getPasswordMaximumLength":
                    int quality;
                    // Parsed the same way as hasGrantedPolicy. temp2 is needed because the
                    // permission-grant case's temp is still in scope within the switch.
                    if (inputBundle.getString(method) != null) {
                        String temp2 = inputBundle.getString(method);
                        try {
                            quality = Integer.parseInt(temp2);
                        } catch (NumberFormatException e) {
                            quality = -1;
                            logger.log(ReportLogger.errorLevel, DevicePolicyDiagnostics.class, method + " throws a NumberFormatException");
                        }
                    } else {
                        quality = inputBundle.getInt(method);
                    }
                    readPasswordMaximumLength(quality, stringify, outputBundle);
                    break;
                default:
                    // Unknown keys are logged at info level and produce no output entry.
                    ReportLogger.getInstance().log(ReportLogger.infoLevel, DevicePolicyDiagnostics.class, "Invalid method " + method);
                    break;
            }
        }

        return outputBundle;
    }

    /**
     * Gets all methods as method descriptions
     *
     * @return List of available method descriptions
     */
    public ArrayList<MethodDescription> getMethodDescriptions() {
        // The list is rebuilt on every call from the current admin and owner state, so it changes
        // when the client's role changes.
        ArrayList<MethodDescription> desc = new ArrayList<>();

        // The names added before the role checks are offered whatever the client's role is.
        desc.add(new MethodDescription("getActiveAdmins"));
        desc.add(new MethodDescription("getAutoTimeRequired"));
        // The Parameter flag is true only here and for the uses-policy parameter, which are the
        // two values dispatchCalls parses as integers.
        desc.add(new MethodDescription("getPasswordMaximumLength", new Parameter("Password Quality", true)));
        desc.add(new MethodDescription("getSystemUpdatePolicy"));
        // The two parameters match the package-then-class string list that dispatchCalls accepts
        // for this key.
        desc.add(new MethodDescription("isAdminActive", new Parameter("Package Name", false), new Parameter("Class Name", false)));
        desc.add(new MethodDescription("isDeviceOwnerApp", new Parameter("Package Name", false)));
        desc.add(new MethodDescription("isLockTaskPermitted", new Parameter("Package Name", false)));
        desc.add(new MethodDescription("isProfileOwnerApp", new Parameter("Package Name", false)));
        desc.add(new MethodDescription("isProvisioningAllowed", new Parameter("Action", false)));
        desc.add(new MethodDescription("isAffiliatedUser"));
        desc.add(new MethodDescription("isDeviceIdAttestationSupported"));

        //For client must be admin
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            // This group is added only while this class's own admin component is active.
            desc.add(new MethodDescription("getCameraDisabled"));
            desc.add(new MethodDescription("getCurrentFailedPasswordAttempts"));
            desc.add(new MethodDescription("getKeyguardDisabledFeatures"));
            desc.add(new MethodDescription("getLongSupportMessage"));
            desc.add(new MethodDescription("getMaximumFailedPasswordsForWipe"));
            desc.add(new MethodDescription("getMaximumTimeToLock"));
            desc.add(new MethodDescription("getPasswordExpiration"));
            desc.add(new MethodDescription("getPasswordExpirationTimeout"));
            desc.add(new MethodDescription("getPasswordHistoryLength"));
            desc.add(new MethodDescription("getPasswordMinimumLength"));
            desc.add(new MethodDescription("getPasswordMinimumLetters"));
            desc.add(new MethodDescription("getPasswordMinimumLowerCase"));
            desc.add(new MethodDescription("getPasswordMinimumNonLetter"));
            desc.add(new MethodDescription("getPasswordMinimumNumeric"));
            desc.add(new MethodDescription("getPasswordMinimumSymbols"));
            desc.add(new MethodDescription("getPasswordMinimumUpperCase"));
            desc.add(new MethodDescription("getPasswordQuality"));
            desc.add(new MethodDescription("getRequiredStrongAuthTimeout"));
            desc.add(new MethodDescription("getScreenCaptureDisabled"));
            desc.add(new MethodDescription("getShortSupportMessage"));
            desc.add(new MethodDescription("getStorageEncryptionStatus"));
            // Takes the same package and class pair as isAdminActive, matching the legacy
            // string-list form in dispatchCalls.
            desc.add(new MethodDescription("getTrustAgentConfiguration", new Parameter("Package Name", false), new Parameter("Class Name", false)));
            desc.add(new MethodDescription("hasGrantedPolicy", new Parameter("Uses-Policy to Check", true)));
            desc.add(new MethodDescription("isActivePasswordSufficient"));
        }

        //For client must be doo or poo
        if (devicePolicyManager.isDeviceOwnerApp("com.brarovia.mobilefusion.client") || devicePolicyManager.isProfileOwnerApp("com.brarovia.mobilefusion.client")) {
            // The owner checks use a fixed client package name rather than the Context's package;
            // a device owner or a profile owner gets this shared group.
            desc.add(new MethodDescription("getAccountTypesWithManagementDisabled"));
            desc.add(new MethodDescription("getAffiliationIds"));
            desc.add(new MethodDescription("getAlwaysOnVpnPackage"));
            desc.add(new MethodDescription("getApplicationRestrictions", new Parameter("Package Name", false)));
            desc.add(new MethodDescription("getBindDeviceAdminTargetUsers"));
            desc.add(new MethodDescription("getDelegatePackages", new Parameter("Delegation Scope", false)));
            desc.add(new MethodDescription("getDelegatedScopes", new Parameter("Delegated Package", false)));
            desc.add(new MethodDescription("getInstalledCaCerts"));
            desc.add(new MethodDescription("getLockTaskPackages"));
            desc.add(new MethodDescription("getPendingSystemUpdate"));
            desc.add(new MethodDescription("getPermissionGrantState", new Parameter("Package Name", false), new Parameter("Permission", false)));
            desc.add(new MethodDescription("getPermissionPolicy"));
            desc.add(new MethodDescription("getPermittedAccessibilityServices"));
            desc.add(new MethodDescription("getPermittedInputMethods"));
            desc.add(new MethodDescription("getUserRestrictions"));
            desc.add(new MethodDescription("isApplicationHidden", new Parameter("Package Name", false)));
            desc.add(new MethodDescription("isMasterVolumeMuted"));
            desc.add(new MethodDescription("isPackageSuspended", new Parameter("Package Name", false)));
            desc.add(new MethodDescription("isResetPasswordTokenActive"));
            desc.add(new MethodDescription("isUninstallBlocked", new Parameter("Package Name", false)));
            desc.add(new MethodDescription("getLockTaskFeatures"));
            desc.add(new MethodDescription("getMeteredDataDisabledPackages"));
            desc.add(new MethodDescription("getTransferOwnershipBundle"));
        }

        //For client must be doo
        if (devicePolicyManager.isDeviceOwnerApp("com.brarovia.mobilefusion.client")) {
            // A device owner also passed the shared check above, so it receives both groups.
            desc.add(new MethodDescription("getDeviceOwnerLockScreenInfo"));
            desc.add(new MethodDescription("getWifiMacAddress"));
            desc.add(new MethodDescription("isBackupServiceEnabled"));
            desc.add(new MethodDescription("isNetworkLoggingEnabled"));
            desc.add(new MethodDescription("isSecurityLoggingEnabled"));
            desc.add(new MethodDescription("getEndUserSessionMessage"));
            desc.add(new MethodDescription("getKeepUninstalledPackages"));
            desc.add(new MethodDescription("getOverrideApns"));
            desc.add(new MethodDescription("getSecondaryUsers"));
            desc.add(new MethodDescription("getStartUserSessionMessage"));
            desc.add(new MethodDescription("isLogoutEnabled"));
            desc.add(new MethodDescription("isOverrideApnEnabled"));
        }

        //For client must be poo
        if (devicePolicyManager.isProfileOwnerApp("com.brarovia.mobilefusion.client")) {
            // A profile owner likewise gets the shared group above plus this one.
            desc.add(new MethodDescription("getBluetoothContactSharingDisabled"));
            desc.add(new MethodDescription("getCrossProfileCallerIdDisabled"));
            desc.add(new MethodDescription("getCrossProfileContactsSearchDisabled"));
            desc.add(new MethodDescription("getCrossProfileWidgetProviders"));
            desc.add(new MethodDescription("getOrganizationColor"));
            desc.add(new MethodDescription("getOrganizationName"));
            desc.add(new MethodDescription("getPermittedCrossProfileNotificationListeners"));
            desc.add(new MethodDescription("isManagedProfile"));
            desc.add(new MethodDescription("isEphemeralUser"));
            desc.add(new MethodDescription("isUsingUnifiedPassword"));
            desc.add(new MethodDescription("getCrossProfileCalendarPackages"));

            // This SDK check matches the API R annotation on readCrossProfilePackages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                desc.add(new MethodDescription("getCrossProfilePackages"));
            }
        }

        // Sorting uses MethodDescription's natural order, so the result does not follow the order
        // of the adds or of the role groups.
        Collections.sort(desc);
        return desc;
    }

}
