package config;

import app.ServiceContainer;
import app.command.CommandResult;
import app.device2.NetworkException;
import app.device2.ServiceException;
import app.jobs.JobFactory;

import com.garrobex.ema.service.core.bdmicommand.config.ConfigProcessor;
import com.garrobex.ema.service.core.bdmicommand.config.SupplementalEnrolmentProcessor;
import com.garrobex.ema.service.core.bdmicommand.config.UserIdentityProcessor;
import com.garrobex.ema.service.core.bdmicommand.config.WallpaperProcessor;
import com.garrobex.ema.service.core.config.ConfigSignatureType;
import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MisaBexProfile;
import com.garrobex.ema.service.persistence.ProxyProfile;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.Applications;
import com.brarovia.mdm.v1.dto.CaProfiles;
import com.brarovia.mdm.v1.dto.CertificateCredentialProfiles;
import com.brarovia.mdm.v1.dto.Certificates;
import com.brarovia.mdm.v1.dto.CommandRetrieveConfigStatus;
import com.brarovia.mdm.v1.dto.CommunicationProfiles;
import com.brarovia.mdm.v1.dto.ComplianceRules;
import com.brarovia.mdm.v1.dto.ConsentBannerProfiles;
import com.brarovia.mdm.v1.dto.GenericProfile;
import com.brarovia.mdm.v1.dto.GenericProfiles;
import com.brarovia.mdm.v1.dto.KioskModeProfile;
import com.brarovia.mdm.v1.dto.MAConfig;
import com.brarovia.mdm.v1.dto.MisaBex;
import com.brarovia.mdm.v1.dto.PIMProfiles;
import com.brarovia.mdm.v1.dto.ProfileConfigItem;
import com.brarovia.mdm.v1.dto.SRRestrictions;
import com.brarovia.mdm.v1.dto.SupplementalEnrolmentInfo;
import com.brarovia.mdm.v1.dto.TaskResultCode;
import com.brarovia.mdm.v1.dto.TenantOrganizationInfo;
import com.brarovia.mdm.v1.dto.UserIdentity;
import com.brarovia.mdm.v1.dto.Wallpaper;

import errors.SupportMessageException;
import silentmode.SilentModeProfileHandler;
import policy.PolicyException;

import android.os.RemoteException;
import android.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

import logging.ReportLogger;

/**
 * Fetches the configuration items of the server's configuration tasks and applies each through
 * its processor or applier. Every task gets one result code: 0 when it was applied, 1 when the
 * server refused it or its applier failed. A network failure stops the retrieval and is passed to
 * the caller, so it can retry.
 */
public class ConfigRetriever {

    private static final ReportLogger logger = ReportLogger.getInstance();

    private static final ConfigTask[] TASKS = {
            new ConfigTask(SupplementalEnrolmentInfo.class, "supplementalEnrolment", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_SUPPLEMENTAL_ENROLLMENT_TASK_ID),
            new ConfigTask(UserIdentity.class, "userIdentity", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_USER_IDENTITY_TASK_ID),
            new ConfigTask(Wallpaper.class, "wallpaper", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_WALLPAPER_TASK_ID),
            new ConfigTask(CaProfiles.class, "caProfiles", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_CA_PROFILES_TASK_ID),
            new ConfigTask(CertificateCredentialProfiles.class, "certificateCredentialProfiles", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_CERTCREDENTIAL_PROFILES_TASK_ID),
            new ConfigTask(GenericProfiles.class, "proxyProfiles", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_PROXY_PROFILES_TASK_ID),
            new ConfigTask(CommunicationProfiles.class, "vpnProfiles", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_COMMUNICATION_VPN_PROFILES_TASK_ID),
            new ConfigTask(Applications.class, "applications", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_APPLICATION_PROFILES_TASK_ID),
            new ConfigTask(ComplianceRules.class, "complianceRules", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_COMPLIANCE_PROFILES_TASK_ID),
            new ConfigTask(SRRestrictions.class, "srRestrictions", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_SR_RESTRICTIONS_TASK_ID),
            new ConfigTask(MAConfig.class, "maConfig", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_MA_PROFILES_TASK_ID),
            new ConfigTask(PIMProfiles.class, "pimProfiles", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_ACTIVE_SYNC_PROFILES_TASK_ID),
            new ConfigTask(CommunicationProfiles.class, "wifiProfiles", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_COMMUNICATION_WIFI_PROFILES_TASK_ID),
            new ConfigTask(KioskModeProfile.class, "kioskModeProfile", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_KIOSK_MODE_TASK_ID),
            new ConfigTask(ConsentBannerProfiles.class, "consentBannerProfiles", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_CONSENTBANNER_TASK_ID),
            new ConfigTask(TenantOrganizationInfo.class, "tenantOrganizationInfo", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_ORGANIZATION_INFO_TASK_ID),
            new ConfigTask(GenericProfiles.class, "apnProfiles", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_APN_PROFILES_TASK_ID),
            new ConfigTask(GenericProfiles.class, "certificateUsageProfiles", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_CERTIFICATE_USAGE_PROFILES_TASK_ID),
            new ConfigTask(GenericProfiles.class, "bb2faProfiles", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_BB2FA_PROFILES_TASK_ID),
            new ConfigTask(GenericProfiles.class, "geolocationProfiles", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_GEOLOCATION_TASK_ID),
            new ConfigTask(GenericProfiles.class, "silentModeProfiles", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_SILENT_MODE_TASK_ID),
            new ConfigTask(GenericProfiles.class, "goodProfiles", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_GOOD_PROFILES_TASK_ID),
            new ConfigTask(Certificates.class, "certificates", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_CERTIFICATE_PROFILES_TASK_ID),
            new ConfigTask(MisaBex.class, "misaBex", null, null, null, null,
                    ConfigTaskIdEnum.CONFIG_MISABEX_PROFILES_TASK_ID)
    };

    /**
     * When set, the stored signatures are dropped before the first retrieval, so every profile
     * the server sends counts as new (after enrolment or a migration to another server).
     */
    private boolean resetSignatures;
    private final Set<Integer> completedTasks = new HashSet<>();

    public ConfigRetriever(boolean resetSignatures) {
        this.resetSignatures = resetSignatures;
    }

    private static MDMInterface getInterface() {
        return ServiceContainer.getInstance().getMdmFactory().getInterface();
    }

    private static ConfigProcessor createProcessor(ConfigTaskIdEnum task, String name, ProfileConfigItem item, Db db) {
        switch (task) {
            case CONFIG_SUPPLEMENTAL_ENROLLMENT_TASK_ID:
                return new SupplementalEnrolmentProcessor(item, name, db, task);
            case CONFIG_USER_IDENTITY_TASK_ID:
                return new UserIdentityProcessor(item, name, db, task);
            default:
                // A wallpaper without a file is the server's "none": the manager resets the enterprise wallpaper.
                return new WallpaperProcessor(((Wallpaper) item).getFile().isEmpty() ? null : item, name, db, task);
        }
    }

    /**
     * Hands the item to the applier of its task and returns the applier's error message, or null
     * when the item was applied.
     */
    private static String apply(ConfigTask configTask, ProfileConfigItem item, Db db)
            throws JSONException, SupportMessageException, RemoteException, ServiceException {
        final ServiceContainer container = ServiceContainer.getInstance();
        switch (configTask.getTask()) {
            case CONFIG_CA_PROFILES_TASK_ID:
                return container.getCertificateLifecycleManager().applyCaProfiles((CaProfiles) item, true);
            case CONFIG_CERTCREDENTIAL_PROFILES_TASK_ID:
                return container.getProfileManager().processCredentialProfiles((CertificateCredentialProfiles) item, false).second;
            case CONFIG_CERTIFICATE_PROFILES_TASK_ID:
                return container.getProfileManager().processCertificates((Certificates) item,
                        ConfigSignatureType.CERTIFICATES.getSignature(null)).second;
            case CONFIG_PROXY_PROFILES_TASK_ID:
                // The VPN and Wi-Fi profiles name these stored proxies; the browser proxy is applied from them.
                final java.util.List<String> proxyNames = new java.util.ArrayList<>();
                if (((GenericProfiles) item).getProfiles() != null) {
                    for (GenericProfile profile : ((GenericProfiles) item).getProfiles().getProfile()) {
                        final ProxyProfile proxy = db.getOrCreateProfile(profile.getName(), DbEnum.PROXY_PROFILE);
                        proxy.loadConfigItems(profile.getProperties().getItem());
                        proxy.setSignature(profile.getSignature());
                        db.saveProfile(proxy);
                        proxyNames.add(profile.getName());
                    }
                }
                db.removeProfilesNotIn(DbEnum.PROXY_PROFILE, proxyNames);
                try {
                    container.getProxySettingsApplier().applyProxySettings();
                    return null;
                } catch (PolicyException | app.config.ConfigException e) {
                    return e.getMessage();
                }
            case CONFIG_COMMUNICATION_VPN_PROFILES_TASK_ID:
                container.createSettingsProvider().applyVpnCommunications(((CommunicationProfiles) item).getCommunication(), true);
                return null;
            case CONFIG_APPLICATION_PROFILES_TASK_ID:
                container.getAppManager().onAppCatalogReceived((Applications) item);
                return null;
            case CONFIG_COMPLIANCE_PROFILES_TASK_ID:
                final Pair<Integer, String> rulesResult = container.getCommandHelper().applyRules((ComplianceRules) item);
                return rulesResult.first == 0 ? null : rulesResult.second;
            case CONFIG_SR_RESTRICTIONS_TASK_ID:
                // SR restrictions without restrictions are the server's "none": the handler lifts the stored ones.
                container.getFotaRestrictionsHandler().onRestrictionsReceived(((SRRestrictions) item).getRestrictions() == null
                        ? null : (SRRestrictions) item);
                return null;
            case CONFIG_MA_PROFILES_TASK_ID:
                container.getMaConfigApplier().applyConfig((MAConfig) item);
                return null;
            case CONFIG_ACTIVE_SYNC_PROFILES_TASK_ID:
                container.getPimProfileApplier().applyPimProfiles((PIMProfiles) item);
                return null;
            case CONFIG_COMMUNICATION_WIFI_PROFILES_TASK_ID:
                // Not a service group request: no service group id.
                final CommandResult wifiResult = container.getWifiProfileManager()
                        .applyCommunications(((CommunicationProfiles) item).getCommunication(), null);
                return wifiResult == null || wifiResult.getResultCode() == 0 ? null : wifiResult.getMessage();
            case CONFIG_KIOSK_MODE_TASK_ID:
                // A kiosk profile without a name is the server's "none": the manager removes the stored one.
                container.getKioskModeManager().applyProfile(((KioskModeProfile) item).getName() == null
                        ? null : (KioskModeProfile) item);
                return null;
            case CONFIG_CONSENTBANNER_TASK_ID:
                container.getConsentBannerManager().updateConsentBanner((ConsentBannerProfiles) item);
                return null;
            case CONFIG_ORGANIZATION_INFO_TASK_ID:
                container.getSupportMessageSync().applyTenantOrganizationInfo((TenantOrganizationInfo) item);
                return null;
            case CONFIG_APN_PROFILES_TASK_ID:
                return container.getApnSyncManager().applyProfiles((GenericProfiles) item) ? null : "APN profiles not applied";
            case CONFIG_CERTIFICATE_USAGE_PROFILES_TASK_ID:
                // Certificate usage profiles without a profile are the server's "none": the registry drops the stored ones.
                container.getProfileRegistry().updateProfiles(first((GenericProfiles) item) == null
                        ? null : (GenericProfiles) item);
                return null;
            case CONFIG_BB2FA_PROFILES_TASK_ID:
                container.getBb2faOtpManager().applyProfile(first((GenericProfiles) item));
                return null;
            case CONFIG_GEOLOCATION_TASK_ID:
                container.getLocationTracker().applyPolicy(first((GenericProfiles) item));
                return null;
            case CONFIG_SILENT_MODE_TASK_ID:
                new SilentModeProfileHandler(db).apply(first((GenericProfiles) item));
                return null;
            case CONFIG_GOOD_PROFILES_TASK_ID:
                container.getGoodDynamicsActivation().applyProfile(first((GenericProfiles) item), false);
                return null;
            case CONFIG_MISABEX_PROFILES_TASK_ID:
                try {
                    storeItPolicy((MisaBex) item);
                } catch (IllegalStateException e) {
                    return e.getMessage();
                }
                container.getJobScheduler().scheduleJob(JobFactory.createReapplyMisaBexJob());
                return null;
            default:
                final ConfigProcessor processor = createProcessor(configTask.getTask(), configTask.getName(), item, db);
                processor.run();
                return processor.getError();
        }
    }

    /**
     * The one profile of a single-profile task, or null when the server sends none (its handler
     * then removes the stored one).
     */
    private static GenericProfile first(GenericProfiles profiles) {
        return profiles.getProfiles() == null || profiles.getProfiles().getProfile().isEmpty()
                ? null : profiles.getProfiles().getProfile().get(0);
    }

    private void resetSignaturesIfRequested() {
        if (resetSignatures) {
            for (ConfigSignatureType type : ConfigSignatureType.values()) {
                type.removeAll();
            }
            resetSignatures = false;
        }
    }

    /**
     * Runs every configuration task in order and reports one result code per task.
     */
    public CommandRetrieveConfigStatus retrieve() throws NetworkException {
        resetSignaturesIfRequested();
        final Db db = ServiceContainer.getInstance().getDb();
        final MDMInterface mdm = getInterface();
        final CommandRetrieveConfigStatus status = new CommandRetrieveConfigStatus();
        for (ConfigTask configTask : TASKS) {
            final ConfigTaskIdEnum task = configTask.getTask();
            final TaskResultCode code = new TaskResultCode();
            code.setTaskId(task.getValue());
            String error;
            boolean applied = false;
            try {
                final ProfileConfigItem item = mdm.getProfileConfigItem(configTask.getName(), configTask.getItemClass());
                error = apply(configTask, item, db);
                applied = error == null;
            } catch (MdmException | ServiceException | JSONException
                    | SupportMessageException | RemoteException e) {
                error = e.getMessage();
            }
            if (applied) {
                completedTasks.add(task.getValue());
                code.setCode(0);
                code.setMessage("success");
            } else {
                logger.log(ReportLogger.warningLevel, ConfigRetriever.class, "Config task " + task + " failed: " + error);
                code.setCode(1);
                code.setMessage(error);
            }
            status.getSubCodes().add(code);
        }
        return status;
    }

    /**
     * True once the task with this id was applied by this retriever.
     */
    public boolean isTaskCompleted(int taskId) {
        return completedTasks.contains(taskId);
    }

    /**
     * Fetches one configuration, named by its signature type. CA certificates are installed as
     * they arrive, against the signature installed last; the IT policy's settings replace the
     * stored IT policy, which the policy applier reads.
     */
    public <T> T retrieve(Class<T> type, ConfigSignatureType signatureType) throws NetworkException, MdmException {
        resetSignaturesIfRequested();
        final T config = getInterface().fetchConfig(signatureType.name(), type);
        if (config instanceof Certificates) {
            ServiceContainer.getInstance().getProfileManager()
                    .installCaCertificatesAsync((Certificates) config, signatureType.getSignature(null));
        } else if (config instanceof MisaBex) {
            try {
                storeItPolicy((MisaBex) config);
            } catch (IllegalStateException e) {
                // Already logged; the stored IT policy stays as it was.
            }
        }
        return config;
    }

    /**
     * The IT policy's settings replace the stored IT policy, which the policy applier reads.
     */
    private static void storeItPolicy(MisaBex policy) {
        if (policy.getProperties() != null) {
            final Db db = ServiceContainer.getInstance().getDb();
            final MisaBexProfile profile = db.getOrCreateProfile("MISABEX", DbEnum.IT_POLICY);
            final Map<String, String> previous = new HashMap<>(profile.getPolicies());
            profile.loadConfigItems(policy.getProperties().getItem());
            try {
                // The policy managers keep what the previous policy set (the ".current" values), so
                // applying the new one undoes what it dropped (system apps, default launcher).
                ServiceContainer.getInstance().getPlatformManager().getPolicyManager()
                        .mergePolicies(profile.getPolicies(), previous);
            } catch (PolicyException e) {
                logger.log(ReportLogger.warningLevel, ConfigRetriever.class, "IT policy not merged: " + e.getMessage());
                throw new IllegalStateException("IT policy not merged: " + e.getMessage(), e);
            }
            db.saveProfile(profile);
        }
    }
}
