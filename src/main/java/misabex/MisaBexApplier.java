package misabex;

import android.text.TextUtils;

import com.garrobex.ema.service.persistence.BisMisaBexProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MisaBexProfile;
import com.garrobex.ema.service.platform.PlatformManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import activation.VpnProfileManager;
import app.audit.AuditLogManager2;
import app.jobs.JobFactory;
import app.jobs.JobScheduler;
import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.core.applications.ApplicationStateManager;

import compliance.AppRestrictionRule;
import features.OdeTrustedBootManager;
import notifications.NotificationHelper;
import platform.PlatformException;
import policy.PolicyException;
import app.credentials.CertificateInstaller;
import geolocation.LocationService;
import logging.ReportLogger;

/**
 * Keeps the device's IT policy (the misaBex profile) and the server's override policy (the BIS
 * profile), answers questions about their values, and has the policy applied again after a change.
 * Applying itself runs in the reapply job, so every change here ends by scheduling that job.
 */
public class MisaBexApplier {

    private static final String AUDIT_LOG_ENABLE = "set.audit.log.enable";
    private static final String AUDIT_LOG_SEVERITY = "set.audit.log.severity";
    private static final String OVERRIDE_APN = "force.override.apn";
    private static final String WIPE_SDCARD = "wipe.sdcard";
    private static final String SCREEN_TIMEOUT = "allow.configure.screen.timeout.value";
    private static final String SECONDARY_AUTH_TIMEOUT = "password.afw.properties.secondary.auth.timeout";
    private static final String ENFORCE_MULTI_FACTOR = "enforce.multifactor.authentication.container";
    private static final String DEFAULT_LAUNCHER = "persistent.preferred.activity";

    private final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;
    private final JobScheduler jobScheduler;
    private final PlatformManager platformManager;

    public MisaBexApplier(Db db, JobScheduler jobScheduler, PlatformManager platformManager,
                          NotificationHelper notificationHelper, AuditLogManager2 auditLogManager,
                          LocationService locationTracker, ApplicationStateManager applicationStateManager,
                          VpnProfileManager settingsProvider, CertificateInstaller profileManager,
                          DeviceAdminServiceBinder serviceConnection, OdeTrustedBootManager trustedBootManager,
                          AppRestrictionRule appRestrictionRule) {
        this.db = db;
        this.jobScheduler = jobScheduler;
        this.platformManager = platformManager;
    }

    private MisaBexProfile getProfile() {
        return (MisaBexProfile) db.getProfile(DbEnum.IT_POLICY);
    }

    private Map<String, String> getPolicies() {
        MisaBexProfile profile = getProfile();
        return profile != null && profile.getPolicies() != null ? profile.getPolicies() : new HashMap<String, String>();
    }

    public boolean hasMisaBex() {
        MisaBexProfile profile = getProfile();
        return profile != null && profile.hasParams();
    }

    public String getMisaBexName() {
        MisaBexProfile profile = getProfile();
        return profile != null ? profile.getProfileName() : null;
    }

    /**
     * The name of the override policy the server set, or null while none is in force.
     */
    public String getOverrideMisaBexId() {
        BisMisaBexProfile profile = (BisMisaBexProfile) db.getProfile(DbEnum.BIS_IT_POLICY);
        return profile != null && profile.hasParams() ? profile.getProfileName() : null;
    }

    public boolean isAuditLogEnabled() {
        return Boolean.parseBoolean(getPolicies().get(AUDIT_LOG_ENABLE));
    }

    public String getAuditLevel() {
        return getPolicies().get(AUDIT_LOG_SEVERITY);
    }

    public boolean shouldOverrideApns() {
        return Boolean.parseBoolean(getPolicies().get(OVERRIDE_APN));
    }

    public boolean shouldWipeExternalStorage() {
        return Boolean.parseBoolean(getPolicies().get(WIPE_SDCARD));
    }

    public String getDefaultLauncher() {
        return getPolicies().get(DEFAULT_LAUNCHER);
    }

    /**
     * True when the policy holds any work-profile password rule.
     */
    public boolean isAfwPasswordSet() {
        for (String key : getPolicies().keySet()) {
            if (key.startsWith("password.afw.")) {
                return true;
            }
        }
        return false;
    }

    public boolean isUserPrivacyEnforced() {
        return "AFW_USER_PRIVACY".equalsIgnoreCase(db.getManagementMode());
    }

    /**
     * Stores the new screen timeout (seconds) in the policy, has it applied, and returns the
     * timeout that was in force before, 0 when none was set.
     */
    public int applyScreenTimeout(int timeout) {
        Map<String, String> policies = getPolicies();
        String previous = policies.get(SCREEN_TIMEOUT);
        policies.put(SCREEN_TIMEOUT, String.valueOf(timeout));
        savePolicies(policies);
        return TextUtils.isEmpty(previous) ? 0 : Integer.parseInt(previous);
    }

    public void setMultiFactorAuth(long timeoutMillis, boolean enforce) {
        Map<String, String> policies = getPolicies();
        policies.put(SECONDARY_AUTH_TIMEOUT, String.valueOf(timeoutMillis));
        policies.put(ENFORCE_MULTI_FACTOR, String.valueOf(enforce));
        savePolicies(policies);
    }

    /**
     * Stores the server's override values over the IT policy and has them applied. Returns false
     * when nothing was given.
     */
    public boolean applyOverrideProfile(JSONObject attributes) {
        if (attributes.length() == 0) {
            return false;
        }
        Map<String, String> policies = new HashMap<>();
        for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            policies.put(key, attributes.optString(key));
        }
        BisMisaBexProfile profile = db.getOrCreateProfile("BIS_IT_POLICY", DbEnum.BIS_IT_POLICY);
        profile.setBisPolicies(policies);
        boolean saved = db.saveProfile(profile);
        scheduleReapply();
        return saved;
    }

    /**
     * Drops the override policy, so the IT policy alone is applied again. False when none was set.
     */
    public boolean revertOverrideProfile() {
        BisMisaBexProfile profile = (BisMisaBexProfile) db.getProfile(DbEnum.BIS_IT_POLICY);
        if (profile == null) {
            return false;
        }
        boolean deleted = db.deleteProfile(profile);
        scheduleReapply();
        return deleted;
    }

    /**
     * Applies the IT policy, with the server's override values over it, through the platform's
     * policy manager.
     */
    public void reapplyMisaBex() throws PlatformException {
        Map<String, String> policies = new HashMap<>(getPolicies());
        BisMisaBexProfile override = (BisMisaBexProfile) db.getProfile(DbEnum.BIS_IT_POLICY);
        if (override != null && override.getBisPolicies() != null) {
            policies.putAll(override.getBisPolicies());
        }
        try {
            platformManager.getPolicyManager().enforcePolicies(policies, new ArrayList<String>());
        } catch (PolicyException e) {
            throw new PlatformException(e.getMessage());
        }
    }

    private void savePolicies(Map<String, String> policies) {
        MisaBexProfile profile = getProfile();
        if (profile == null) {
            profile = db.getOrCreateProfile("MISABEX", DbEnum.IT_POLICY);
        }
        profile.setPolicies(policies);
        db.saveProfile(profile);
        scheduleReapply();
    }

    private void scheduleReapply() {
        logger.log(ReportLogger.debugLevel, MisaBexApplier.class, "Schedule IT policy reapply");
        jobScheduler.scheduleJob(JobFactory.createReapplyMisaBexJob());
    }
}
