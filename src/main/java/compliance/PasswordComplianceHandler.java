/*
 * Enforces a device password compliance rule: it checks whether the device password (and, in some
 * management modes, the personal-side password) is sufficient and not expired, then either
 * requests password-quality enforcement or shows timed prompts. A rule arrives through
 * evaluateRule, which validates it and hands it to activateRule to store in the
 * "passwordComplianceRule" profile. Each checkCompliance call reloads that profile, recomputes
 * compliance and the violation scope, advances the minute counters, calls enforceOrPrompt when not
 * compliant, and saves the counters back through onEnforcementApplied. The fields scope and
 * enforceCalledState together record which side is in violation and which side enforcement has
 * already been requested for, so later checks do not repeat it.
 */
package compliance;

import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Pair;

import app.device2.NetworkException;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.ComplianceRuleProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.MdmException;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.brarovia.mdm.v1.dto.ComplianceAction;
import com.brarovia.mdm.v1.dto.ComplianceRule;
import com.brarovia.mdm.v1.dto.ComplianceRuleStatus;
import com.brarovia.mdm.v1.dto.ComplianceRuleStatuses;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mobilefusion.client.R;

import policy.PolicyException;

import notifications.NotificationHelper;

import java.util.logging.Level;

import org.apache.commons.lang.StringUtils;

import logging.ReportLogger;

public class PasswordComplianceHandler extends ComplianceEnforcer {

    /**
     * Defaults used only by setDefaultRule: prompt first, take no action after prompting, and
     * start with no violated side.
     */
    private static final EnforcementAction DEFAULT_ENFORCEMENT_ACTION = EnforcementAction.PROMPT;
    private static final EnforcementAction DEFAULT_POST_PROMPT_ACTION = EnforcementAction.NOTHING;
    private static final EnforcementScope DEFAULT_SCOPE = EnforcementScope.NOTHING;
    /**
     * Side for which password-quality enforcement was last requested: null or one of
     * ENFORCE_CALLED_NONE, _DEVICE, _WORKSPACE, _BOTH; persisted as the profile's rule data.
     */
    protected String enforceCalledState = null;
    /**
     * Side currently out of compliance, as set by updateScope; persisted as
     * complianceViolationSide in the full-control, user-privacy and Knox user-privacy modes only.
     */
    protected EnforcementScope scope = EnforcementScope.NOTHING;
    private final DeviceAdminServiceBinder adminService;
    private final PlatformManager platformManager;

    public PasswordComplianceHandler(MDMInterfaceFactory clientFactory, Db db, NotificationHelper settings, PlatformManager platformManager, DeviceAdminServiceBinder adminService) {
        super(clientFactory, db, settings, platformManager.getResourceProvider());
        this.platformManager = platformManager;
        this.adminService = adminService;
        // Restores a previously stored rule and its counters so a restarted handler resumes where
        // it left off.
        loadFromDb();
    }

    /**
     * Copies the rule into the in-memory fields and the stored profile; synchronized like
     * loadFromDb and onEnforcementApplied, which touch the same fields and profile.
     */
    private synchronized void activateRule(String signature, EnforcementAction enforcementAction,
                                           EnforcementAction postPromptEnforcementAction, EnforcementScope scope,
                                           long numberOfPrompts, long lastPromptIntervalMinutes, boolean promptUserFlag) {
        this.signature = signature;
        this.enforcementAction = enforcementAction;
        this.postPromptAction = postPromptEnforcementAction;
        this.maxPrompts = numberOfPrompts;
        this.promptIntervalMinutes = lastPromptIntervalMinutes;
        this.promptUser = promptUserFlag;
        this.scope = scope;
        ComplianceRuleProfile passwordComplianceProfile = (ComplianceRuleProfile) db.getProfile("passwordComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);
        String oldLastPromptIntervalMinutesStr = passwordComplianceProfile.getPromptIntervalMinutes();
        String oldPromptCountDownInMillisStr = passwordComplianceProfile.getPromptCountdownMillis();
        // adjust the promptCountdown by the change in prompt time
        if (oldLastPromptIntervalMinutesStr != null) {
            long oldLastPromptIntervalMinutes = Long.parseLong(oldLastPromptIntervalMinutesStr);
            long oldPromptCountDownInMillis = 0;
            if (oldPromptCountDownInMillisStr != null) {
                oldPromptCountDownInMillis = Long.parseLong(oldPromptCountDownInMillisStr);
            }
            oldPromptCountDownInMillis += (lastPromptIntervalMinutes - oldLastPromptIntervalMinutes) * 60000L;
            passwordComplianceProfile.setPromptCountdownMillis(Long.toString(oldPromptCountDownInMillis));

        }
        passwordComplianceProfile.setSignature(signature);
        passwordComplianceProfile.setEnforcementAction(this.enforcementAction.toString());
        passwordComplianceProfile.setPostPromptEnforcementAction(this.postPromptAction.toString());
        passwordComplianceProfile.setPromptCount(Long.toString(this.maxPrompts));
        passwordComplianceProfile.setPromptIntervalMinutes(Long.toString(this.promptIntervalMinutes));
        passwordComplianceProfile.setPromptUserFlag(Long.toString(this.promptUser ? 1 : 0));
        // A newly activated rule starts with its post-prompt action not yet done.
        passwordComplianceProfile.setPostPromptActionDone(Boolean.toString(false));
        // The violation side is only stored in modes that track separate personal and work sides.
        if (isFullControl() || isUserPrivacy() || isKnoxUserPrivacy()) {
            passwordComplianceProfile.setComplianceViolationSide(scope.name());

        }
        db.saveProfile(passwordComplianceProfile);
    }

    /**
     * Maps a server action to a local one by its runtime simple class name: a null action gives
     * NOTHING, the three known classes give WIPE, UNTRUST or DEACTIVATE, and any other class gives
     * null, which evaluateRule rejects.
     */
    private EnforcementAction toEnforcementAction(ComplianceAction complianceAction) {
        EnforcementAction rv = EnforcementAction.NOTHING;
        if (complianceAction != null) {
            logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class, "ComplianceAction: " + complianceAction.getClass().getSimpleName());
            switch (complianceAction.getClass().getSimpleName()) {
                case "FullWipeComplianceAction": {
                    rv = EnforcementAction.WIPE;
                    break;
                }
                case "QuarantineComplianceAction": {
                    rv = EnforcementAction.UNTRUST;
                    break;
                }
                case "EntWipeComplianceAction": {
                    rv = EnforcementAction.DEACTIVATE;
                    break;
                }
                default: {
                    // unrecognised action
                    return null;
                }
            }
        }
        return rv;
    }

    private boolean isKnoxUserPrivacy() {
        return "KNOX_USER_PRIVACY".equalsIgnoreCase(db.getDirectBootManagementType());
    }

    /**
     * Personal-side compliance needs both a sufficient and an unexpired personal password; a
     * PolicyException from either query goes to the caller.
     */
    private boolean isPersonalPasswordCompliant() throws PolicyException {

        boolean isPersonalPasswordSufficient = platformManager.getPolicyManager().isPersonalPasswordSufficient();
        logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class, "Personal password sufficient returned: " + isPersonalPasswordSufficient);
        boolean isPersonalPasswordExpired = platformManager.getPolicyManager().isPersonalPasswordExpired();
        logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class, "Personal password expired returned: " + isPersonalPasswordExpired);

        return (isPersonalPasswordSufficient && !isPersonalPasswordExpired);
    }

    /**
     * Builds the scope from the two flags: both true gives NOTHING, both false gives BOTH, only
     * isCompliant false gives WORKSPACE, and only isPersonalCompliant false gives DEVICE.
     */
    private void updateScope(boolean isCompliant, boolean isPersonalCompliant) {

        scope = isCompliant && isPersonalCompliant ? EnforcementScope.NOTHING : (!isCompliant && !isPersonalCompliant) ? EnforcementScope.BOTH : !isCompliant ? EnforcementScope.WORKSPACE : EnforcementScope.DEVICE;//DEVICE is when isPersonalCompliant is false

    }

    /**
     * In full-control mode with several profiles on Android 10 or lower, the message goes through
     * the admin service binder instead of the local notifier; a RemoteException there is only
     * logged.
     */
    private void showNotice(String msg) {


        if (isFullControl() && platformManager.hasMultipleProfiles() && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)) {
            try {
                adminService.getService().deleteProfile(msg);
            } catch (RemoteException e) {
                logger.logWithThrowable(ReportLogger.errorLevel, PasswordComplianceHandler.class, "Error showing personal password compliance notification: ", e);
            }
        } else {
            notifier.showPasswordComplianceNotice(msg);
        }

    }

    private boolean isWorkSpaceOnly() {
        return "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(db.getDirectBootManagementType());
    }

    private boolean isUserPrivacy() {
        return "AFW_USER_PRIVACY".equalsIgnoreCase(db.getDirectBootManagementType());
    }

    private boolean isFullControl() {
        return "AFW_FULL_CONTROL".equalsIgnoreCase(db.getDirectBootManagementType());
    }

    /**
     * True for the three AFW modes only; KNOX_USER_PRIVACY is not included.
     */
    private boolean isAfwManaged() {
        return "AFW_USER_PRIVACY".equalsIgnoreCase(db.getDirectBootManagementType())
                || "AFW_FULL_CONTROL".equalsIgnoreCase(db.getDirectBootManagementType())
                || "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(db.getDirectBootManagementType());
    }

    /**
     * Sends one "Password" rule status with empty properties; network and MDM failures are logged
     * and not retried.
     */
    private void reportComplianceStatus(boolean isPasswordCompliant) {
        ComplianceRuleStatuses ruleStatuses = new ComplianceRuleStatuses();
        ComplianceRuleStatus ruleStatus = new ComplianceRuleStatus();
        ruleStatus.setName("Password");
        ruleStatus.setInCompliance(isPasswordCompliant);
        ruleStatus.setProperties(new ItemList());
        ruleStatuses.getComplianceRuleStatus().add(ruleStatus);
        try {
            interfaceFactory.getInterface().reportComplianceStatuses(ruleStatuses);
        } catch (NetworkException | MdmException e) {
            logger.logWithThrowable(ReportLogger.errorLevel, PasswordComplianceHandler.class, "Unable to send password rule compliance status to server.", e);
        }
    }

    /**
     * Reloads rule and counters under the handler lock; with no stored profile or an empty
     * signature it returns and keeps the current in-memory values.
     */
    private void loadFromDb() {
        synchronized (this) {
            logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class,"Reading password compliance status from DB");
            ComplianceRuleProfile complianceRuleProfile = (ComplianceRuleProfile) db.loadProfile("passwordComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);
            if (complianceRuleProfile == null || StringUtils.isEmpty(complianceRuleProfile.getSignature())) return;

            try {

                loadFromProfile(complianceRuleProfile);
                enforceCalledState = complianceRuleProfile.getRuleData();
                if (isFullControl() || isUserPrivacy() || isKnoxUserPrivacy()) {
                    // A missing side means no violation; an unknown name makes valueOf throw,
                    // which the catch below handles.
                    scope = complianceRuleProfile.getComplianceViolationSide() == null ? EnforcementScope.NOTHING : EnforcementScope.valueOf(complianceRuleProfile.getComplianceViolationSide());

                }
            } catch (Exception ex) {
                logger.log(ReportLogger.errorLevel, PasswordComplianceHandler.class,"disabling Password Compliance check  -> error in reading of Password compliance rule data from complianceRuleProfile: "
                        + ex.getMessage());
                // Any read failure, including unparsable numbers, drops the stored rule so a
                // broken profile is not read again on every check.
                removeProfile();
            }


            // Reached after a successful load and after a failed one, but not after the early
            // return.
            checkApplicationsChanged();
        }
    }

    @Override
    public Pair<Integer, String> evaluateRule(ComplianceRule newRule) {
        logger.log(ReportLogger.infoLevel, PasswordComplianceHandler.class,"new Password rule received in compliance profile");

        String newSig = newRule.getSignature();

        // if already active, ignore
        if (signature != null && signature.equals(newSig)) {
            String msg = "received password rule is identical to currently active one";
            logger.log(ReportLogger.infoLevel, PasswordComplianceHandler.class,msg);
            return Pair.create(0, msg);
        }
        long count = newRule.getCount();
        // -1 means unlimited prompts (see enforceOrPrompt); anything lower is invalid.
        if (count < -1) {
            logger.log(ReportLogger.errorLevel, PasswordComplianceHandler.class,"newly received password rule has invalid prompt count");
            removeProfile();
            return Pair.create(1, "password rule has invalid prompt count");
        }
        long interval = newRule.getInterval();
        if (interval < 1) {
            logger.log(ReportLogger.errorLevel, PasswordComplianceHandler.class,"newly received out-of-compliance rule has invalid last prompt interval");
            removeProfile();
            return Pair.create(1, "out-of-compliance rule has invalid prompt interval");
        }
        EnforcementAction defaultEnforcementAction;
        EnforcementAction postPromptAction;
        // A count of 0 applies the rule's action straight away with nothing after it; any other
        // count prompts first and keeps the rule's action as the post-prompt action. Example:
        // count 3 with FullWipeComplianceAction gives PROMPT, then WIPE.
        if (count == 0) {
            defaultEnforcementAction = toEnforcementAction(newRule.getComplianceAction());
            if (defaultEnforcementAction == null) {
                logger.log(ReportLogger.errorLevel, PasswordComplianceHandler.class,"newly received password rule has unrecognised enforcement action");
                removeProfile();
                return Pair.create(1, "password rule has unrecognised enforcement action");
            }
            postPromptAction = EnforcementAction.NOTHING;
        } else {
            defaultEnforcementAction = EnforcementAction.PROMPT;
            postPromptAction = toEnforcementAction(newRule.getComplianceAction());
            if (postPromptAction == null) {
                logger.log(ReportLogger.errorLevel, PasswordComplianceHandler.class,"newly received password rule has unrecognised enforcement action");
                removeProfile();
                return Pair.create(1, "password rule has unrecognised enforcement action");
            }
        }

        // The current scope is passed through unchanged, and promptUser is always set for rules
        // received here.
        activateRule(newSig, defaultEnforcementAction, postPromptAction, scope, count, interval, true);

        String msg = "out-of-compliance rule is successfully activated";
        return Pair.create(0, msg);
    }

    /**
     * Records which side enforcement has now been requested for. At most one mode check can be
     * true, since each compares the same management type with a different constant. In full
     * control, a personal or both-sides violation widens an earlier WORKSPACE record to BOTH and
     * otherwise sets DEVICE; workspace-only mode always records DEVICE.
     */
    protected void updateEnforceCalledState() {


        boolean isPersonalViolation = scope != null && scope.equals(EnforcementScope.DEVICE);
        boolean isWorkViolation = scope != null && scope.equals(EnforcementScope.WORKSPACE);
        boolean isBothViolation = scope != null && scope.equals(EnforcementScope.BOTH);
        if (isUserPrivacy() && (isWorkViolation || isBothViolation)) {
            enforceCalledState = "ENFORCE_CALLED_WORKSPACE";
        }
        if (isKnoxUserPrivacy() && isWorkViolation) {
            enforceCalledState = "ENFORCE_CALLED_WORKSPACE";
        }

        if (isWorkSpaceOnly()) {
            enforceCalledState = "ENFORCE_CALLED_DEVICE";
        }

        if (isFullControl()) {
            if (isPersonalViolation || isBothViolation) {
                enforceCalledState = enforceCalledState != null && enforceCalledState.equalsIgnoreCase("ENFORCE_CALLED_WORKSPACE") ? "ENFORCE_CALLED_BOTH" : "ENFORCE_CALLED_DEVICE";
            } else if (isWorkViolation) {
                enforceCalledState = "ENFORCE_CALLED_WORKSPACE";
            }

        }
    }

    /**
     * Returns false when enforceCalledState already covers the violated side, so enforcement is
     * not requested twice. Example: scope BOTH with state DEVICE gives false, while scope DEVICE
     * with state WORKSPACE gives true. A null state or ENFORCE_CALLED_NONE never blocks.
     */
    protected boolean shouldPrompt() {
        boolean canPrompt = true;
        boolean isPersonalViolation = scope != null && scope.equals(EnforcementScope.DEVICE);
        boolean isWorkViolation = scope != null && scope.equals(EnforcementScope.WORKSPACE);
        boolean isBothViolation = scope != null && scope.equals(EnforcementScope.BOTH);

        if (enforceCalledState == null) { // null is ok
            return true;
        }


        if (isPersonalViolation && (enforceCalledState.equalsIgnoreCase("ENFORCE_CALLED_DEVICE") || enforceCalledState.equalsIgnoreCase("ENFORCE_CALLED_BOTH"))) {

            canPrompt = false;
        }

        if (isWorkViolation && (enforceCalledState.equalsIgnoreCase("ENFORCE_CALLED_WORKSPACE") || enforceCalledState.equalsIgnoreCase("ENFORCE_CALLED_BOTH"))) {

            canPrompt = false;
        }
        if (isBothViolation && (enforceCalledState.equalsIgnoreCase("ENFORCE_CALLED_BOTH") || enforceCalledState.equalsIgnoreCase("ENFORCE_CALLED_DEVICE"))) {

            canPrompt = false;
        }
        // In user-privacy mode a WORKSPACE record also counts as covering a both-sides violation.
        if (isBothViolation && isUserPrivacy() && enforceCalledState.equals("ENFORCE_CALLED_WORKSPACE")) {
            canPrompt = false;
        }

        if (isWorkSpaceOnly() && enforceCalledState.equalsIgnoreCase("ENFORCE_CALLED_DEVICE")) {
            canPrompt = false;
        }
        if (!canPrompt) {
            logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class, "Skipping prompt, since enforce password quality already called");
        }


        return canPrompt;
    }

    /**
     * Shrinks the record when a side has become compliant, so enforcement for that side can be
     * requested again if it fails later. Example: scope now WORKSPACE and state BOTH gives
     * WORKSPACE, since the device side no longer needs it; state DEVICE gives NONE. BOTH leaves
     * the record unchanged.
     */
    protected void resetEnforceCalledState() {
        if (scope == null) {
            return;
        }
        switch (scope) {
            case NOTHING: {
                enforceCalledState = "ENFORCE_CALLED_NONE";
                break;
            }
            case BOTH: {
                break;
            }
            case WORKSPACE: {
                enforceCalledState = enforceCalledState != null && enforceCalledState.equalsIgnoreCase("ENFORCE_CALLED_BOTH") ? "ENFORCE_CALLED_WORKSPACE" : enforceCalledState != null && enforceCalledState.equalsIgnoreCase("ENFORCE_CALLED_DEVICE") ? "ENFORCE_CALLED_NONE" : enforceCalledState;
                break;
            }
            case DEVICE: {
                enforceCalledState = enforceCalledState != null && enforceCalledState.equalsIgnoreCase("ENFORCE_CALLED_BOTH") ? "ENFORCE_CALLED_DEVICE" : enforceCalledState != null && enforceCalledState.equalsIgnoreCase("ENFORCE_CALLED_WORKSPACE") ? "ENFORCE_CALLED_NONE" : enforceCalledState;
                break;
            }
            default: {
                break;
            }

        }
    }

    @Override
    void onEnforcementApplied() {
        synchronized (this) {
            logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class, "Updating password compliance profile state to DB");
            // Runs before the profile is loaded and written below.
            checkApplicationsChanged();
            ComplianceRuleProfile passwordComplianceProfile =
                    (ComplianceRuleProfile) db.loadProfile("passwordComplianceRule", DbEnum.COMPLIANCE_RULE_DATA);

            if (passwordComplianceProfile == null
                    || !passwordComplianceProfile.hasParams()
                    || !signature.equals(passwordComplianceProfile.getSignature())) {
                logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class, "null, no params, or no sig in db profile");
                return;
            }

            passwordComplianceProfile.setComplianceState(state.toString());
            passwordComplianceProfile.setPromptsShown(Long.toString(promptsShown));
            passwordComplianceProfile.setPromptCountdownMillis(Long.toString(promptCountdownMillis));
            passwordComplianceProfile.setPostPromptActionDone(Boolean.toString(actionTaken));
            passwordComplianceProfile.setMinutesOutOfCompliance(Long.toString(minutesOutOfCompliance));
            passwordComplianceProfile.setLastTick(Long.toString(lastTick));
            passwordComplianceProfile.setRuleData(enforceCalledState);
            if (isFullControl() || isUserPrivacy() || isKnoxUserPrivacy()) {
                passwordComplianceProfile.setComplianceViolationSide(scope.name());
            }
            db.saveProfile(passwordComplianceProfile);

        }
    }

    @Override
    protected String getProfileName() {
        return "passwordComplianceRule";
    }

    @Override
    public String getRuleId() {
        return resources.getString(R.string.device_is_not_compliant)
                + " " + resources.getString(R.string.device_password_compliance_reason);
    }

    @Override
    protected void appendStatus(StringBuffer sb) {
        super.appendStatus(sb);
        if (isFullControl() || isUserPrivacy() || isKnoxUserPrivacy()) {

            String scopeString = scope == null ? "NULL" : scope.toString();
            sb.append("complianceViolationSide=");
            sb.append(scopeString);
            sb.append("\r\n");
        }
    }

    @Override
    protected void resetState() {
        // Captured before super.resetState() runs, so the report below depends on the state held
        // before this reset.
        ComplianceState previousState = state;
        logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class,"resetting to compliant state");
        super.resetState();
        notifier.clearPasswordComplianceNotice();
        // Being compliant clears the enforce record, so any later violation can trigger
        // enforcement again.
        enforceCalledState = "ENFORCE_CALLED_NONE";
        if (isFullControl() || isUserPrivacy() || isKnoxUserPrivacy()) {
            scope = EnforcementScope.NOTHING;
        }
        // A compliant status is sent only when the previous state was not COMPLIANT, so repeated
        // compliant checks do not each report.
        if (previousState != ComplianceState.COMPLIANT) {
            reportComplianceStatus(true);
        }
    }

    @Override
    public boolean checkCompliance() {
        logger.log(ReportLogger.infoLevel, PasswordComplianceHandler.class,"Checking compliance for Password compliance rule");
        // Reloads first so counters changed by an earlier save are used.
        loadFromDb();
        long ticksMillis = lastTick;
        lastTick = SystemClock.elapsedRealtime(); // in millis
        long ticksDiff = lastTick - ticksMillis;
        // elapsedRealtime counts from boot, so a stored lastTick from before a reboot can be
        // larger than the new reading; the gap is then counted as zero.
        if (ticksDiff < 0) ticksDiff = 0;
        boolean isCompliant = false;
        try {

            boolean isPasswordSufficient = platformManager.getPolicyManager().isPasswordSufficient();
            logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class, "Password sufficient returned: " + isPasswordSufficient);
            boolean isPasswordExpired = platformManager.getPolicyManager().isPasswordExpired();
            logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class, "Password expired returned: " + isPasswordExpired);
            isCompliant = isPasswordSufficient && !isPasswordExpired;
            // Scope is updated and the enforce record shrunk before the personal result is folded
            // into isCompliant.
            if (isFullControl() || isUserPrivacy()) {
                boolean isPersonalCompliant = isPersonalPasswordCompliant();
                updateScope(isCompliant, isPersonalCompliant);
                resetEnforceCalledState();
                isCompliant = isCompliant && isPersonalCompliant;
            }
            if (isKnoxUserPrivacy()) {
                updateScope(isCompliant, true);
                resetEnforceCalledState();
            }


        } catch (PolicyException e) {
            logger.logWithThrowable(ReportLogger.errorLevel, PasswordComplianceHandler.class, "Exception occurred when checking password compliance: ", e);
        }
        if (isCompliant) {
            resetState();
        } else {
            logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class,"Not compliant");
            // not currently compliant
            if (state == ComplianceState.COMPLIANT) {
                markNonCompliant();
                reportComplianceStatus(false);
                promptCountdownMillis = 0;
                minutesOutOfCompliance = 0;
            } else if (state == ComplianceState.PROMPTING) {
                logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class,"minutes out of compliance: " + minutesOutOfCompliance);
                // Whole minutes per call; the sub-minute remainder is carried to the next call by
                // holding lastTick back by that amount.
                final long wholeMillis = ticksDiff - (ticksDiff % 60000L);
                minutesOutOfCompliance += wholeMillis / 60000L;
                promptCountdownMillis -= wholeMillis;
                lastTick -= ticksDiff - wholeMillis;
                // The countdown never exceeds one full interval.
                if (promptCountdownMillis > promptIntervalMinutes * 60000L)
                    promptCountdownMillis = promptIntervalMinutes * 60000L;
                logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class,"new minutes out of compliance: "+minutesOutOfCompliance);
            }
        }
        if (!isCompliant) {
            enforceOrPrompt();
        }
        // Runs on every check, compliant or not, so counters and scope are always saved.
        onEnforcementApplied();
        return isCompliant;
    }

    /**
     * Installs a built-in rule: prompt without limit (-1) every minute, take no action after
     * prompting, start with scope NOTHING.
     */
    public void setDefaultRule() {
        activateRule("DefaultPasswordRuleSignature",
                DEFAULT_ENFORCEMENT_ACTION,
                DEFAULT_POST_PROMPT_ACTION,
                DEFAULT_SCOPE,
                -1,
                1,
                true);
    }

    /**
     * Either requests password-quality enforcement through the platform, or shows a timed prompt.
     * The enforcement path runs in AFW modes with any Knox license except none, unless skipped
     * below, and always in Knox user privacy. It is gated only by shouldPrompt, not by the
     * countdown or prompt limit.
     */
    protected void enforceOrPrompt() {
        boolean isPersonalViolation = scope != null && scope.equals(EnforcementScope.DEVICE);
        boolean isWorkViolation = scope != null && scope.equals(EnforcementScope.WORKSPACE);
        boolean isBothViolation = scope != null && scope.equals(EnforcementScope.BOTH);
        boolean isEnforce = false;

        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);

        // The direct-boot profile is only read when the device is AFW-managed.
        if (isAfwManaged() && (directBootProfile.getKnoxLicenseType() != KnoxLicenseKeyType.none)) {
            boolean isSkipBecauseNotPossible = false;

            if (isUserPrivacy()) {
                // In user privacy, enforcement is skipped for a personal-only violation, and for a
                // both-sides violation already enforced for the workspace.
                isSkipBecauseNotPossible = (isPersonalViolation || (isBothViolation && "ENFORCE_CALLED_WORKSPACE".equalsIgnoreCase(enforceCalledState)));
            }

            if (isFullControl()) {
                // In full control on Android 10 or lower with a standard license, a workspace-only
                // violation is not enforced through this path.
                if(isWorkViolation && (directBootProfile.getKnoxLicenseType() == KnoxLicenseKeyType.standard) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)) {
                    isSkipBecauseNotPossible = true;
                }
            }

            isEnforce = !isSkipBecauseNotPossible;

        } else if (isKnoxUserPrivacy()) {
            isEnforce = true;
        }
        if (isEnforce) {
            try {

                // Personal or both-sides violations in full control on Android 10 or lower go
                // through the admin service; every other case uses the policy manager.
                if (isFullControl() && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) && (isPersonalViolation || isBothViolation)) {


                    if (shouldPrompt()) {
                        logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class, "Starting job to enforce quality on personal side");
                        adminService.getService().getAccessState(true);
                        updateEnforceCalledState();
                    }

                } else {
                    if (shouldPrompt()) {
                        logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class, "Using API to enforce password quality");
                        platformManager.getPolicyManager().enforceRequiredPasswordQuality();
                        updateEnforceCalledState();
                    }
                }
                // The countdown restarts and the count rises even when shouldPrompt skipped the
                // request; a failure below leaves both unchanged.
                promptCountdownMillis = promptIntervalMinutes * 60000L;
                promptsShown++;

            } catch (PolicyException | RemoteException e) {

                logger.log(ReportLogger.warningLevel, PasswordComplianceHandler.class, "Failed to call to enforce password quality" + e);
            }


        } else {
            // Prompts only once the countdown has run out; -1 for maxPrompts means no limit.
            if (promptCountdownMillis <= 0) {
                if ((maxPrompts == -1) || promptsShown < maxPrompts) {
                    logger.log(ReportLogger.debugLevel, PasswordComplianceHandler.class, "Prompting user");
                    if ((isFullControl() || isUserPrivacy()) && scope != null) {
                        // A compliant scope returns without restarting the countdown or counting a
                        // prompt.
                        if (scope == EnforcementScope.NOTHING) { //compliant
                            return;
                        }

                        if (isBothViolation) {
                            showNotice(resources.getString(R.string.compliance_password_device_and_workspace_prompt));
                        } else if (isPersonalViolation) {
                            showNotice(resources.getString(R.string.compliance_password_prompt));
                        } else if (isWorkViolation) {
                            // A workspace-only violation always uses the local notifier, bypassing
                            // the showNotice routing.
                            notifier.showPasswordComplianceNotice(resources
                                    .getString(R.string.compliance_password_workspace_prompt));
                        }

                    } else {
                        // Other modes, or a null scope, get the generic password prompt.
                        notifier.showPasswordComplianceNotice(resources
                                .getString(R.string.compliance_password_prompt));
                    }


                }
                // restart the prompt countdown
                promptCountdownMillis = promptIntervalMinutes * 60000L;
                // Restarts the countdown and counts a prompt even when the limit was reached and
                // nothing was shown.
                promptsShown++;
            }
        }
    }

}
