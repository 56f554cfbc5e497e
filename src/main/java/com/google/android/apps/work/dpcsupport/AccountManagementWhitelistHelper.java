/*
 * Stores an admin component and two optional whitelists, one of app packages and one of
 * authenticator types, in private shared preferences, and turns them into DevicePolicyManager
 * account management restrictions. The $1 and $2 runnables save one list through the static entry
 * points and apply it together with the other stored list. createEnforcementTask later reloads all
 * of this stored state to re-apply the policy. Each authenticator type reported by
 * AuthenticatorTypesGetter is disabled unless its type or its owning package is whitelisted.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;

class AccountManagementWhitelistHelper {

  final Context context;

  AccountManagementWhitelistHelper(Context context) {
    this.context = context;
  }

  /**
   * The admin component is written together with either whitelist, so the most recent save decides
   * which admin later re-enforcement uses.
   */
  private static final String PREF_FILENAME = "com.google.android.apps.work.dpcsupport.AccountManagementWhitelistEnforcer";
  private static final String KEY_ADMIN_COMPONENT = "key_admin_component";
  private static final String KEY_PACKAGE_WHITELIST = "key_package_whitelist";
  private static final String KEY_AUTH_TYPE_WHITELIST = "key_account_management_whitelist";

  private static final String TAG = "dpcsupport";

  // Entry points used by the standalone Runnables in this package
  static void savePackageWhitelist(AccountManagementWhitelistHelper helper, ComponentName admin,
                                   Set<String> packageWhitelist) {
    helper.storePackageWhitelist(admin, packageWhitelist);
  }

  static void saveAuthTypeWhitelist(AccountManagementWhitelistHelper helper, ComponentName admin,
                                    Set<String> authTypeWhitelist) {
    helper.storeAuthTypeWhitelist(admin, authTypeWhitelist);
  }

  static Set<String> loadPackageWhitelist(AccountManagementWhitelistHelper helper) {
    return helper.getPackageWhitelist();
  }

  static Set<String> loadAuthTypeWhitelist(AccountManagementWhitelistHelper helper) {
    return helper.getAuthTypeWhitelist();
  }

  static void applyPolicy(AccountManagementWhitelistHelper helper, ComponentName admin,
                          Set<String> packageWhitelist, Set<String> authTypeWhitelist,
                          Map<String, String> authTypeToPackage) {
    helper.applyAccountManagementPolicy(admin, packageWhitelist, authTypeWhitelist, authTypeToPackage);
  }

  static boolean supportsEnforcement(AccountManagementWhitelistHelper helper) {
    return helper.isEnforcementSupported();
  }

  /**
   * Re-applies the stored policy without new input, and ContinuousEnforcer runs it after a package
   * is added or changed.
   */
  Runnable createEnforcementTask(final AuthenticatorTypesGetter typesGetter) {
    return new Runnable() {
      @Override
      public void run() {
        DevicePolicyManagerHelper devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
        // setAccountManagementDisabled needs a device or profile owner, so otherwise nothing is
        // read or applied.
        if (!devicePolicyManagerHelper.isProfileOrDeviceOwner()) {
          Log.e(TAG, "Unable to enforce account management whitelist: caller is not device/profile owner");
          return;
        }

        // Each value can be null: either the key was never saved, or the admin string cannot be
        // parsed by unflattenFromString.
        ComponentName admin = getAdminComponent();
        Set<String> authTypeWhitelist = getAuthTypeWhitelist();
        Set<String> packageWhitelist = getPackageWhitelist();

        // only enforce whitelist if the whitelist parameters have been defined
        if (admin == null || (packageWhitelist == null && authTypeWhitelist == null)) {
          Log.w(TAG, "Account management whitelist has not been set up");
          return;
        }

        applyAccountManagementPolicy(admin, packageWhitelist, authTypeWhitelist,
            typesGetter.getAuthenticatorTypes(context));
      }
    };
  }

  /**
   * The package URI with an empty package name matches receivers whose filter uses the package
   * scheme. The loop looks for an enabled ContinuousEnforcer among them, and a null result counts
   * as not declared.
   */
  private boolean isReceiverDeclared() {
    PackageManager packageManager = context.getApplicationContext().getPackageManager();
    Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED);
    intent.setData(Uri.fromParts("package", "", null));

    List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
    if (receivers != null) {
      for (ResolveInfo resolveInfo : receivers) {
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        if (activityInfo.isEnabled() &&
          activityInfo.name.equals(AccountManagementWhitelistEnforcer.ContinuousEnforcer.class.getName())) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * On O and later only the registered flag counts, and below O the manifest declaration does.
   * Either failure logs a hint and returns false.
   */
  private boolean isEnforcementSupported() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (AccountManagementWhitelistEnforcer.ContinuousEnforcer.registered) {
        return true;
      }
      Log.e(TAG, String.format("Please register %s with the DeviceAdminService",
          AccountManagementWhitelistEnforcer.ContinuousEnforcer.class.getName()));
    } else if (isReceiverDeclared()) {
      return true;
    } else {
      Log.e(TAG, String.format("Please ensure that %s has been declared in the Manifest.",
          AccountManagementWhitelistEnforcer.ContinuousEnforcer.class.getName()));
    }
    return false;
  }

  /**
   * commit writes synchronously on the calling thread. A null set removes the key, which then
   * reads back as no package whitelist.
   */
  private void storePackageWhitelist(ComponentName admin, Set<String> packageWhitelist) {
    context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE).edit()
        .putString(KEY_ADMIN_COMPONENT, admin.flattenToString())
        .putStringSet(KEY_PACKAGE_WHITELIST, packageWhitelist).commit();
  }

  private void storeAuthTypeWhitelist(ComponentName admin, Set<String> authTypeWhitelist) {
    context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE).edit()
        .putString(KEY_ADMIN_COMPONENT, admin.flattenToString())
        .putStringSet(KEY_AUTH_TYPE_WHITELIST, authTypeWhitelist).commit();
  }

  /**
   * Returns null when the key is absent; unlike an empty set, null leaves this list out of the
   * decision.
   */
  private Set<String> getPackageWhitelist() {
    return context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE).getStringSet(KEY_PACKAGE_WHITELIST, null);
  }

  private Set<String> getAuthTypeWhitelist() {
    return context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE).getStringSet(KEY_AUTH_TYPE_WHITELIST, null);
  }

  private ComponentName getAdminComponent() {
    String flatComponent = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE).getString(
        KEY_ADMIN_COMPONENT,
        null);
    return flatComponent != null ? ComponentName.unflattenFromString(flatComponent) : null;
  }

  /**
   * Only types present in authTypeToPackage are changed. When both lists are null, every type is
   * enabled; otherwise a type is enabled if its package or the type itself is listed.
   */
  private void applyAccountManagementPolicy(ComponentName admin, Set<String> packageWhitelist,
                                            Set<String> authTypeWhitelist, Map<String, String> authTypeToPackage) {

    DevicePolicyManager manager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    for (Map.Entry<String, String> entry : authTypeToPackage.entrySet()) {
      String authType = entry.getKey();
      boolean authenticatorEnabled;
      if (packageWhitelist == null && authTypeWhitelist == null) {
        authenticatorEnabled = true;
      } else {
        // Example: with {typeA -> pkgX, typeB -> pkgY}, packageWhitelist {pkgX} and
        // authTypeWhitelist null, typeA gets disabled=false and typeB gets disabled=true.
        authenticatorEnabled = (packageWhitelist != null && packageWhitelist.contains(
            entry.getValue())) || (authTypeWhitelist != null && authTypeWhitelist.contains(
            authType));
      }
      manager.setAccountManagementDisabled(admin, authType, !authenticatorEnabled);
      Log.i(TAG, String.format("account management for type %s: %s",
          authType, authenticatorEnabled ? "ENABLED" : "DISABLED"));
    }
  }
}
