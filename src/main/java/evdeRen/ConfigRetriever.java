package evdeRen;

import app.ServiceContainer;
import app.device2.NetworkException;

import com.garrobex.ema.service.core.bdmicommand.config.ConfigProcessor;
import com.garrobex.ema.service.core.bdmicommand.config.SupplementalEnrolmentProcessor;
import com.garrobex.ema.service.core.bdmicommand.config.UserIdentityProcessor;
import com.garrobex.ema.service.core.bdmicommand.config.WallpaperProcessor;
import com.garrobex.ema.service.core.config.ConfigSignatureType;
import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.Certificates;
import com.brarovia.mdm.v1.dto.CommandRetrieveConfigStatus;
import com.brarovia.mdm.v1.dto.ProfileConfigItem;
import com.brarovia.mdm.v1.dto.SupplementalEnrolmentInfo;
import com.brarovia.mdm.v1.dto.TaskResultCode;
import com.brarovia.mdm.v1.dto.UserIdentity;
import com.brarovia.mdm.v1.dto.Wallpaper;

import java.util.HashSet;
import java.util.Set;

import z1.ReportLogger;

/**
 * Fetches the configuration items of the server's configuration tasks and applies each through
 * its processor. Every task gets one result code: 0 when it was applied, 1 when the server refused
 * it. A network failure stops the retrieval and is passed to the caller, so it can retry.
 */
public class ConfigRetriever {

    private static final ReportLogger logger = ReportLogger.getInstance();

    private static final ConfigTaskIdEnum[] TASKS = {
            ConfigTaskIdEnum.CONFIG_SUPPLEMENTAL_ENROLLMENT_TASK_ID,
            ConfigTaskIdEnum.CONFIG_USER_IDENTITY_TASK_ID,
            ConfigTaskIdEnum.CONFIG_WALLPAPER_TASK_ID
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

    private static String getItemName(ConfigTaskIdEnum task) {
        switch (task) {
            case CONFIG_SUPPLEMENTAL_ENROLLMENT_TASK_ID:
                return "supplementalEnrolment";
            case CONFIG_USER_IDENTITY_TASK_ID:
                return "userIdentity";
            default:
                return "wallpaper";
        }
    }

    private static Class<? extends ProfileConfigItem> getItemClass(ConfigTaskIdEnum task) {
        switch (task) {
            case CONFIG_SUPPLEMENTAL_ENROLLMENT_TASK_ID:
                return SupplementalEnrolmentInfo.class;
            case CONFIG_USER_IDENTITY_TASK_ID:
                return UserIdentity.class;
            default:
                return Wallpaper.class;
        }
    }

    private static ConfigProcessor createProcessor(ConfigTaskIdEnum task, ProfileConfigItem item, Db db) {
        final String name = getItemName(task);
        switch (task) {
            case CONFIG_SUPPLEMENTAL_ENROLLMENT_TASK_ID:
                return new SupplementalEnrolmentProcessor(item, name, db, task);
            case CONFIG_USER_IDENTITY_TASK_ID:
                return new UserIdentityProcessor(item, name, db, task);
            default:
                return new WallpaperProcessor(item, name, db, task);
        }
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
        for (ConfigTaskIdEnum task : TASKS) {
            final TaskResultCode code = new TaskResultCode();
            code.setTaskId(task.getValue());
            try {
                final ProfileConfigItem item = mdm.getProfileConfigItem(getItemName(task), getItemClass(task));
                createProcessor(task, item, db).run();
                completedTasks.add(task.getValue());
                code.setCode(0);
            } catch (MdmException e) {
                logger.log(ReportLogger.warningLevel, ConfigRetriever.class, "Config task " + task + " failed: " + e.getMessage());
                code.setCode(1);
                code.setMessage(e.getMessage());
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
     * they arrive, against the signature installed last.
     */
    public <T> T retrieve(Class<T> type, ConfigSignatureType signatureType) throws NetworkException, MdmException {
        resetSignaturesIfRequested();
        final T config = getInterface().fetchConfig(signatureType.name(), type);
        if (config instanceof Certificates) {
            ServiceContainer.getInstance().getProfileManager()
                    .installCaCertificatesAsync((Certificates) config, signatureType.getSignature(null));
        }
        return config;
    }
}
