/*
 * Reports a device risk level built from threat-status data for the geozone and behavioral
 * categories, and pushes level updates to risk listeners. Most of the state is static: weak
 * references to every instance, an authorized flag and the time of the last broadcast. The first
 * call to authorize registers a broadcast receiver and notifies every live instance, and each
 * later broadcast notifies them again. An instance forwards a level only while isEnabled returns
 * true.
 */
package com.solmetro.launcher.d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import analytics.AnalyticsManager;
import com.garrobex.security.threat.internal.Threat;
import com.garrobex.security.threat.internal.ThreatStatus;
import com.garrobex.security.threat.internal.ThreatType;
import com.solmetro.gd.GDAndroid;
import auth.AuthorizationManager;
import launcherutil.GdLogger;
import rating.Severity;
import report.SeverityReport;
import report.SeverityLookup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BisSecurityProvider extends SecurityProvider {

    /**
     * Weak references let unused instances be collected; notifyInstances prunes the cleared
     * entries.
     */
    private static final List<WeakReference<BisSecurityProvider>> instances = new LinkedList<>();

    /**
     * The categories that getSecurityStatusDetails2 reports, in this order: behavioral, then
     * geozone.
     */
    private final List<ThreatCategory> categories = new ArrayList<>();
    private static boolean authorized;

    BisSecurityProvider() {
        instances.add(new WeakReference<>(this));
        categories.add(ThreatCategory.BEHAVIORAL);
        categories.add(ThreatCategory.GEOZONE);
    }

    /**
     * The static flag means the receiver is registered at most once per process, though the log
     * line is written on every call.
     */
    public static void authorize() {
        GdLogger.logWarningTagged("BisLibraryApiAdapter", "LAUNCHER_LIB LBIS", "onAuthorized");
        if (authorized) {
            return;
        }
        authorized = true;
        registerReceiver();
        notifyInstances(getOverallRiskLevel());
    }

    private enum ThreatCategory {
        /**
         * Each label is passed to ThreatType.valueOf, so it must match a ThreatType constant name
         * exactly.
         */
        GEOZONE("GeoZone", 0, "geozone_location"),
        BEHAVIORAL("Identity", 1, "identity_behavioral"),
        IP_ADDRESS("ipAddressRiskLevel", 1, "identity_ip_address"),
        BIOMETRIC("biometricUsageRiskLevel", 1, "identity_biometric_patterns");

        private final String label;
        private final String settingKey;
        private final int priority;

        ThreatCategory(String label, int priority, String settingKey) {
            this.label = label;
            this.priority = priority;
            this.settingKey = settingKey;
        }

        String getLabel() {
            return label;
        }

        String getSettingKey() {
            return settingKey;
        }

        int getPriority() {
            return priority;
        }

    }

    private static Severity lookupRiskLevel(String category) {
        Severity riskLevel = Severity.NONE;
        ThreatStatus threatStatus = ThreatStatus.getInstance();
        // Stays NONE when there is no threat status, the user is not authorized, or the category
        // has no threat.
        if (threatStatus != null && AuthorizationManager.getInstance().isAuthorized()) {
            Threat threat = threatStatus.getThreat(ThreatType.valueOf(category));
            if (threat != null) {
                riskLevel = parseRiskLevel(threat.getRiskLevel().toString());
            }
        }
        return riskLevel;
    }

    private static Severity getOverallRiskLevel() {
        Severity location = lookupRiskLevel(ThreatCategory.GEOZONE.getLabel());
        Severity behavior = lookupRiskLevel(ThreatCategory.BEHAVIORAL.getLabel());
        Severity overallRisk;
        // Compares by declaration order in Severity; on a tie the behavioral level is taken.
        if (location.ordinal() > behavior.ordinal()) {
            overallRisk = location;
        } else {
            overallRisk = behavior;
        }
        return overallRisk;
    }

    private void updateStatus(final Severity level) {
        if (!isEnabled()) {
            return;
        }
        final Severity riskLevel;
        // A null level comes from a broadcast with an unrecognised action, so the level is read
        // directly instead.
        if (level == null) {
            GdLogger.logInfoTagged(this, "LAUNCHER_LIB LBIS", "There is no new security status received from broadcast. Using getThreatLevel() ..");
            riskLevel = getRiskLevel();
        } else {
            riskLevel = level;
        }
        notifyListeners(riskLevel);
    }

    private static Date lastUpdate;

    private static void onBroadcastReceived(Intent intent) {
        GdLogger.logWarningTagged("BisLibraryApiAdapter", "LAUNCHER_LIB LBIS", "Received security update notification");
        // Stored before notifying, so getSecurityStatusDetails2 stamps its reports with the latest
        // broadcast time.
        lastUpdate = new Date();
        Severity level = levelFromIntent(intent);
        notifyInstances(level);
    }

    private static void notifyInstances(Severity level) {
        Iterator<WeakReference<BisSecurityProvider>> iterator = instances.iterator();
        while (iterator.hasNext()) {
            WeakReference<BisSecurityProvider> wr = iterator.next();
            BisSecurityProvider ins = wr.get();
            // This instance was collected, so it is removed through the iterator, which avoids a
            // concurrent-modification error.
            if (ins == null) {
                iterator.remove();
                continue;
            }
            ins.updateStatus(level);
        }
    }

    private static Severity parseRiskLevel(String str) {
        return SeverityLookup.parse(str);
    }

    private static Severity levelFromIntent(Intent intent) {
        // Only this action yields a level; any other action returns null, and updateStatus then
        // falls back to getRiskLevel.
        if ("BBDThreatStatusNotificationPublic".equals(intent.getAction())) {
            return getOverallRiskLevel();
        }
        return null;
    }

    private static void registerReceiver() {
        GdLogger.logWarningTagged("BisLibraryApiAdapter", "LAUNCHER_LIB LBIS", "Registering broadcast receiver..");
        IntentFilter filter = new IntentFilter();
        filter.addAction("BBDThreatStatusNotificationPublic");
        GDAndroid.getInstance().registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcastReceived(intent);
            }

        }, filter);
    }

    @Override
    public boolean isEnabled() {
        // Enabled state follows the analytics manager, not the authorized flag.
        boolean result = AnalyticsManager.isEnabled();

        GdLogger.logWarningTagged(this, "LAUNCHER_LIB LBIS", "SIS enabled:" + result);
        return result;
    }

    @Override
    public SeverityReport getSecurityStatusDetails2() {
        Date lastUpdateDate = lastUpdate;
        // Before any broadcast arrives, the report is stamped with the current time.
        if (lastUpdateDate == null) {
            GdLogger.logInfoTagged("BisLibraryApiAdapter", "LAUNCHER_LIB LBIS",
                    "getSecurityStatusDetails() called when sLatestUpdateDate = null");
            lastUpdateDate = new Date();
        }
        SeverityReport result = new SeverityReport(lastUpdateDate, null);
        ThreatStatus threatStatus = ThreatStatus.getInstance();
        // Unlike lookupRiskLevel, this path does not check authorization.
        if (threatStatus != null) {
            for (ThreatCategory category : categories) {
                Threat threat = threatStatus.getThreat(ThreatType.valueOf(category.getLabel()));
                if (threat != null) {
                    Severity riskLevel = parseRiskLevel(threat.getRiskLevel().toString());
                    // Only levels ranked above UNKNOWN are added; geozone goes under priority 0
                    // and behavioral under priority 1.
                    if (riskLevel.ordinal() > Severity.UNKNOWN.ordinal()) {
                        result.putSeverity(category.getPriority(), riskLevel).
                                addEntry(category.getPriority(), category.getSettingKey(), riskLevel);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Severity getRiskLevel() {
        // Recomputed from the threat status on every call rather than cached.
        return getOverallRiskLevel();
    }
}
