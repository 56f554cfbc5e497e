/*
 * Pushes a VPN profile to the BSCP app as Android managed app restrictions and then starts that
 * app's service. addProfile acts only on profiles whose gateway names the BSCP package, and only
 * when appManager allows that package. It fills a Bundle from createBundle with blobs, certificate
 * aliases, one app list and proxy keys, then hands it to launchBscpService, which writes it
 * through DevicePolicyManager and starts the foreground service. clearRestrictions uses the same
 * gate and writes a bundle of emptied keys instead. The two build methods make sure the UEM Client
 * package is added to the disallowed list and dropped from the allowed list.
 */
package vpn;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.brarovia.mobilefusion.client.R;

import notifications.NotificationSpec;
import notifications.Notifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.config.ActivityLauncher;
import app.config.ResourceProvider;
import app.device2.DeviceInfo;
import wifi.ProxyConfig;
import vpnapi.VpnManager;
import logging.ReportLogger;

public class BscpVpnManager implements VpnManager {

  protected final ReportLogger logger = ReportLogger.getInstance();
  protected final Context context;
  protected final ApplicationManager appManager;
  private final ComponentName adminComponent;
  /**
   * Fetched once in the constructor; both restriction writes in this class go through it, with
   * adminComponent as the admin.
   */
  private final DevicePolicyManager devicePolicyManager;
  private final ResourceProvider resources;
  private final Notifier notifier;
  private final ActivityLauncher activityLauncher;

  public BscpVpnManager(
      final Context context,
      final ComponentName adminComponent,
      final ApplicationManager appManager,
      final Notifier notifier,
      final ResourceProvider resources,
      final ActivityLauncher activityLauncher) {
    this.context = context;
    this.appManager = appManager;
    this.adminComponent = adminComponent;
    this.devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    this.resources = resources;
    this.notifier = notifier;
    this.activityLauncher = activityLauncher;
  }

  /**
   * Writes disallowedApps only when getDnsEnabled() is true, and returns whether it did;
   * addProfile uses that result to skip the allowed list, so at most one of the two lists is
   * written.
   */
  private boolean putDisallowedApps(final VpnProfile vpnProfile, final Bundle restrictions) {

    if (vpnProfile.getDnsEnabled()) {
      final String disallowedList = buildDisallowedApps(vpnProfile);

      restrictions.putString("disallowedApps", disallowedList);
      logger.log(
          ReportLogger.infoLevel, this.getClass(), "Disallowed Apps for BSCP: " + disallowedList);
      return true;
    }
    return false;
  }

  /**
   * Appends the BSCP package when bscpInstalled is set, so "a,b" becomes
   * "a,b,com.garrobex.enterprise.bscp". Returns false and writes nothing when the profile has no
   * allowed apps.
   */
  private boolean putAllowedApps(
      final VpnProfile vpnProfile, final Bundle restrictions, final boolean bscpInstalled) {

    // The gate is isAllowList(), not the list's content, so an allow-list profile with a null
    // package list still writes allowedApps, as "" or, with bscpInstalled,
    // ",com.garrobex.enterprise.bscp".
    if (vpnProfile.isAllowList()) {
      final StringBuilder allowedAppsBuilder = new StringBuilder(buildAllowedApps(vpnProfile));
      if (bscpInstalled) {
        allowedAppsBuilder.append(",");
        allowedAppsBuilder.append("com.garrobex.enterprise.bscp");
      }

      restrictions.putString("allowedApps", allowedAppsBuilder.toString());

      logger.log(
          ReportLogger.infoLevel, this.getClass(), "Allowed Apps for BSCP : " + allowedAppsBuilder);

      return true;
    }

    return false;
  }

  private void showBscpStartNotification() {
    logger.log(
        ReportLogger.infoLevel,
        this.getClass(),
        "Show notification to launch the BSCP start activity");
    final Intent intent = new Intent("com.garrobex.enterprise.bscp.START");
    // NEW_TASK lets the activity start from the notification without a calling activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setComponent(new ComponentName("com.garrobex.enterprise.bscp", "com.garrobex.enterprise.bscp.MainActivity"));
    // Request code 0 with FLAG_UPDATE_CURRENT means a later call reuses the matching PendingIntent
    // and refreshes its extras instead of creating a second one.
    PendingIntent pendingIntent =
        activityLauncher.createActivityPendingIntent(0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    notifier.showNotification(
        new NotificationSpec()
            .setSubtitle(resources.getString(R.string.start_bscp_notification_title))
            .setContent(resources.getString(R.string.start_bscp_notification_text))
            .setTicker(resources.getString(R.string.start_bscp_notification_text))
            .setNotificationId(19)
            .setContentIntent(pendingIntent));
  }

  @Override
  public void addProfile(
      final VpnProfile vpnProfile, final boolean bscpIsAvailableWithoutForceStart)
      throws VpnConfigException {

    logger.log(
        ReportLogger.infoLevel, this.getClass(), "Adding vpn profile: " + vpnProfile.getProfileName());

    // Profiles for any other gateway return here with nothing written; the comparison ignores
    // case, so "COM.GARROBEX.ENTERPRISE.BSCP" also matches.
    if (!vpnProfile.getGateway().equalsIgnoreCase("com.garrobex.enterprise.bscp")) {
      return;
    }

    // The second argument is the inverse of isContainerScoped(); when the package is not allowed,
    // nothing is written or launched.
    final boolean created =
        appManager.isAppAllowed("com.garrobex.enterprise.bscp", !vpnProfile.isContainerScoped());

    if (created) {
      logger.log(ReportLogger.infoLevel, this.getClass(), "Setting BSCP app restrictions");
      final Bundle restrictions = createBundle();
      // Each key is taken straight from a profile getter, with configBlob from getUsername() and
      // dtlsCertAlias from getDnsServer(); hasPermissions checks the same two alias getters used
      // for dtlsCertAlias and cirrusCertAlias.
      restrictions.putString("configBlob", vpnProfile.getUsername());
      restrictions.putString("cryptoBlob", vpnProfile.getCryptoBlob());
      restrictions.putString("dtlsCertAlias", vpnProfile.getDnsServer());
      restrictions.putString("cirrusCertAlias", vpnProfile.getCirrusCertAlias());

      final boolean disallowedAppsPresent = putDisallowedApps(vpnProfile, restrictions);

      final boolean allowedAppsPresent;
      // Example: a profile with getDnsEnabled() and isAllowList() both true writes only
      // disallowedApps, so allowedAppsEnabled is "false" and disallowedAppsEnabled is "true".
      if (disallowedAppsPresent) {
        allowedAppsPresent = false;
      } else {
        allowedAppsPresent =
            putAllowedApps(vpnProfile, restrictions, bscpIsAvailableWithoutForceStart);
      }

      // Both flags are stored as the strings "true" or "false", not as booleans.
      restrictions.putString("allowedAppsEnabled", String.valueOf(allowedAppsPresent));
      restrictions.putString("disallowedAppsEnabled", String.valueOf(disallowedAppsPresent));

      // EMA takes care of key selection
      restrictions.putString("emaAutoSelectsKeyAlias", Boolean.TRUE.toString());

      // A null proxy config or an empty mode writes no proxy keys at all.
      final ProxyConfig proxySettings = vpnProfile.getProxyConfig();
      if (proxySettings != null && !TextUtils.isEmpty(proxySettings.getMode())) {
        // The proxy type comes from getMode() and must be exactly "Automatic" or "Manual",
        // matched case-sensitively. Any other value writes no proxy keys.
        switch (proxySettings.getMode()) {
          case "Automatic":
            restrictions.putString("proxyPacUrl", proxySettings.getUrl());
            break;
          case "Manual":
            restrictions.putString("proxyHost", proxySettings.getHost());
            // The port is taken from getPort() and written as a string.
            restrictions.putString("proxyPort", proxySettings.getPort());
            break;
          default:
            logger.log(
                ReportLogger.errorLevel, this.getClass(), "Unknown proxy type: " + proxySettings.getMode());
            break;
        }
      }

      launchBscpService(restrictions);
    }
  }

  /**
   * The UEM Client package always ends up in the result. Null or "" gives just that package, and
   * "a,b" gives "a,b,com.brarovia.mobilefusion.client".
   */
  protected String buildDisallowedApps(final VpnProfile vpnProfile) {
    // getDomain() supplies the comma-separated disallowed list. The containment test is a
    // substring match, so an entry that merely contains the UEM Client name, such as a longer
    // package name, leaves the list unchanged.
    String disallowedList = vpnProfile.getDomain();
    if (disallowedList == null || disallowedList.isEmpty()) {
      disallowedList = "com.brarovia.mobilefusion.client";
    } else if (!disallowedList.contains("com.brarovia.mobilefusion.client")) {
      // add the UEM Client package to the disallowed list
      String[] disPackages = disallowedList.split(",");
      final List<String> appList = new ArrayList<>();
      Collections.addAll(appList, disPackages);
      appList.add("com.brarovia.mobilefusion.client");
      disallowedList =
          TextUtils.join(",", appList);
    }
    return disallowedList;
  }

  /**
   * Null becomes "". Only the first exact UEM Client entry is removed, so
   * "a,com.brarovia.mobilefusion.client,b" gives "a,b".
   */
  protected String buildAllowedApps(final VpnProfile vpnProfile) {
    String allowedAppsList = vpnProfile.getAllowedPackages();
    if (allowedAppsList == null) {
      allowedAppsList = "";
    }
    // remove the UEM Client package from the allowed list
    if (allowedAppsList.contains("com.brarovia.mobilefusion.client")) {
      // Splitting and rejoining drops trailing empty entries, so
      // "a,com.brarovia.mobilefusion.client," comes back as "a". A list that only contains the
      // name inside a longer package is rejoined with nothing removed.
      String[] allowedPackages = allowedAppsList.split(",");
      final List<String> appList = new ArrayList<>();
      Collections.addAll(appList, allowedPackages);
      appList.remove("com.brarovia.mobilefusion.client");
      allowedAppsList = TextUtils.join(",", appList);
    }

    return allowedAppsList;
  }

  /**
   * Profile updates do nothing here; only addProfile writes BSCP restrictions.
   */
  @Override
  public void updateProfile(final VpnProfile vpnProfile, final String oldProfileName) throws VpnConfigException {
  }

  /**
   * Every restrictions bundle in this class comes from here, so an override controls what
   * addProfile and clearRestrictions write.
   */
  protected Bundle createBundle() {
    return new Bundle();
  }

  @Override
  public boolean hasPermissions(final VpnProfile vpnProfile, final Set<String> certificateAliases) {
    // True if either certificate alias that addProfile writes is in the set; one of the two is
    // enough.
    return certificateAliases.contains(vpnProfile.getDnsServer())
            || certificateAliases.contains(vpnProfile.getCirrusCertAlias());
  }

  @Override
  public void clearRestrictions(VpnProfile vpnProfile) throws VpnConfigException {
    // Same gate as addProfile: matching gateway, and the package allowed for the profile's scope.
    if (vpnProfile.getGateway().equalsIgnoreCase("com.garrobex.enterprise.bscp")) {
      final boolean enabled =
          appManager.isAppAllowed("com.garrobex.enterprise.bscp", !vpnProfile.isContainerScoped());
      if (enabled) {
        // setApplicationRestrictions replaces the whole previous bundle, so keys not named here,
        // such as allowedApps and disallowedApps, are dropped too; emaAutoSelectsKeyAlias is set
        // to "false" instead of being removed.
        final Bundle restrictions = createBundle();
        // clear the BSCP app restrictions
        restrictions.putString("configBlob", null);
        restrictions.putString("cryptoBlob", null);
        restrictions.putString("dtlsCertAlias", null);
        restrictions.putString("cirrusCertAlias", null);
        restrictions.putString("emaAutoSelectsKeyAlias", Boolean.FALSE.toString());
        restrictions.putString("proxyHost", null);
        restrictions.putString("proxyPort", null);
        restrictions.putString("proxyPacUrl", null);

        logger.log(ReportLogger.infoLevel, this.getClass(), "Removing BSCP app restrictions");

        devicePolicyManager.setApplicationRestrictions(
            adminComponent, "com.garrobex.enterprise.bscp", restrictions);
      }
    }
  }

  /**
   * isEnabled, isSupported and isConnected all report false for every profile.
   */
  @Override
  public boolean isEnabled(VpnProfile vpn) {
    return false;
  }

  @Override
  public boolean isSupported(VpnProfile vpn) throws VpnConfigException {
    return false;
  }

  @Override
  public boolean isConnected(VpnProfile vpn) throws VpnConfigException {
    return false;
  }

  /**
   * Restrictions are written before the service starts, so the service finds the new config when
   * it starts. A null result from startForegroundService counts as a failed launch and still leads
   * to the start notification, so the user can open the BSCP app. After a successful launch, the
   * notification is shown only from API 33 (TIRAMISU) onward.
   */
  @SuppressLint("NewApi")
  protected void launchBscpService(Bundle restrictions) {
    // launch BSCP service with updated config
    devicePolicyManager.setApplicationRestrictions(
            adminComponent, "com.garrobex.enterprise.bscp", restrictions);
    final Intent intent = new Intent();
    intent.setComponent(
            new ComponentName("com.garrobex.enterprise.bscp", "com.garrobex.enterprise.p2e.LaunchService"));
    logger.log(ReportLogger.infoLevel, this.getClass(), "Launching the BSCP service in foreground");
    final ComponentName foregroundServiceComponentName = context.startForegroundService(intent);
    if (foregroundServiceComponentName == null) {
      logger.log(
              ReportLogger.warningLevel,
              this.getClass(),
              "Failed to launch BSCP service (old BSCP client?)");
    } else if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.TIRAMISU) {
      return;
    }
    showBscpStartNotification();
  }

  /**
   * Does nothing for BSCP; clearRestrictions is the call that wipes the pushed config.
   */
  @Override
  public void remove(final VpnProfile vpnProfile) throws VpnConfigException {}
}
