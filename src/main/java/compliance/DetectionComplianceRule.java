/*
 * Shared base for detection-style compliance rules whose state lives in a compliance rule profile
 * in the database. evaluateRule takes a rule from the server and rejects a bad count, interval or
 * action by removing the stored profile; otherwise it activates the rule through storeState.
 * checkCompliance runs on each tick: it reloads the profile, advances the elapsed-time counters,
 * prompts when due and writes the counters back through onEnforcementApplied. Subclasses supply
 * ruleName, promptBehaviourKey, promptResId and getProfileName; the other state fields are
 * inherited from ComplianceEnforcer.
 */
package compliance;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.ComplianceRuleProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.platform.PlatformManager;
import com.brarovia.mdm.v1.dto.ComplianceAction;
import com.brarovia.mdm.v1.dto.ComplianceRule;

import notifications.NotificationHelper;

import org.apache.commons.lang.StringUtils;

import logging.ReportLogger;

public abstract class DetectionComplianceRule extends ComplianceEnforcer {

    protected String ruleName;
    /**
     * Key passed to isFlagEnabled to read the prompt-user flag from an incoming rule.
     */
    protected String promptBehaviourKey;
    /**
     * String resource shown in the compliance prompt.
     */
    protected int promptResId;
    /**
     * Detection data read from the stored profile. Null or empty means nothing was detected, and
     * checkCompliance then resets the rule to compliant.
     */
    protected String ruleData = null;

    /**
     * Loads any stored state at once, so a new instance reflects the database as soon as it is
     * built.
     */
    DetectionComplianceRule(final MDMInterfaceFactory mdmFactory, final Db db,
                            final NotificationHelper notifications, final PlatformManager platformManager) {
        super(mdmFactory, db, notifications, platformManager.getResourceProvider());
        loadState();
    }

    /**
     * Activation for a positive prompt count. The interval must be at least one minute; zero or a
     * negative value removes the stored profile and returns code 1. The enforcement action is
     * PROMPT. The action after the prompts is NOTHING when the rule carries no compliance action,
     * and UNTRUST for a quarantine action.
     */
    private Pair<Integer, String> activatePrompt(
            final ComplianceRule rule, final String newSignature, final long newMaxPrompts) {
        // Check if we've got a valid prompt interval
        final long newPromptInterval = rule.getInterval();
        if (newPromptInterval < 1) {
            removeProfile();
            logger.log(ReportLogger.errorLevel, getClass(),
                    "newly received " + ruleName + " compliance rule has invalid last prompt interval"); //$NON-NLS$
            return Pair.create(1, ruleName + " compliance rule has invalid prompt interval"); //$NON-NLS$
        }

        // A prompt is always shown first
        final EnforcementAction newEnforcementAction = EnforcementAction.PROMPT;

        final ComplianceAction newComplianceAction = rule.getComplianceAction();
        EnforcementAction newPostPromptAction = EnforcementAction.NOTHING;
        final boolean newPromptUserFlag = isFlagEnabled(rule, promptBehaviourKey);
        if (null != newComplianceAction) {
            // The action type is matched by its simple class name, so any other ComplianceAction
            // class is rejected and the profile removed.
            if ("QuarantineComplianceAction".equals(newComplianceAction.getClass().getSimpleName())) { //$NON-NLS-1$
                newPostPromptAction = EnforcementAction.UNTRUST;
            } else {
                removeProfile();
                logger.log(ReportLogger.errorLevel, getClass(),
                        "newly received " + ruleName + " compliance rule has unrecognised enforcement action"); //$NON-NLS$
                return Pair.create(1, ruleName + " compliance rule has unrecognised enforcement action"); //$NON-NLS$
            }
        }

        storeState(newSignature, newEnforcementAction, newPostPromptAction, newMaxPrompts,
                newPromptInterval, newPromptUserFlag);
        return Pair.create(0, ruleName + " compliance rule is successfully activated"); //$NON-NLS$
    }

    /**
     * Activation for a prompt count of zero. A quarantine action untrusts at once rather than
     * after prompts, and no compliance action means NOTHING. The count and interval are stored as
     * 0 and the prompt-user flag as true.
     */
    private Pair<Integer, String> activateWithoutPrompts(final ComplianceRule rule, final String newSignature) {
        EnforcementAction newEnforcementAction = EnforcementAction.NOTHING;
        EnforcementAction newPostPromptAction = EnforcementAction.NOTHING;

        final ComplianceAction newComplianceAction = rule.getComplianceAction();
        if (null != newComplianceAction) {
            if ("QuarantineComplianceAction".equals(newComplianceAction.getClass().getSimpleName())) { //$NON-NLS-1$
                newEnforcementAction = EnforcementAction.UNTRUST;
            } else {
                removeProfile();
                logger.log(ReportLogger.errorLevel, getClass(),
                        "newly received " + ruleName + " compliance rule has unrecognised enforcement action"); //$NON-NLS$
                return Pair.create(1, ruleName + " compliance rule has unrecognised enforcement action"); //$NON-NLS$
            }
        }

        storeState(newSignature, newEnforcementAction, newPostPromptAction, 0, 0, true);
        return Pair.create(0, ruleName + " compliance rule is successfully activated");  //$NON-NLS$
    }

    /**
     * Copies the new settings into the inherited fields, then merges them into the stored profile,
     * creating the profile if it is absent.
     */
    private void storeState(final String newSignature, final EnforcementAction newEnforcementAction,
                            final EnforcementAction newPostPromptAction, final long newMaxPrompts,
                            final long newPromptInterval, final boolean newPromptUserFlag) {
        signature = newSignature;
        enforcementAction = newEnforcementAction;
        postPromptAction = newPostPromptAction;
        maxPrompts = newMaxPrompts;
        promptIntervalMinutes = newPromptInterval;
        promptUser = newPromptUserFlag;

        final ComplianceRuleProfile existingRecord = (ComplianceRuleProfile) db.getOrCreateProfile(getProfileName(), DbEnum.COMPLIANCE_RULE_DATA);

        // A stored interval marks an earlier activation of this profile, even one made under a
        // different signature.
        final boolean isReactivation = (null != existingRecord.getPromptIntervalMinutes());

        // Are we reactivating and was the prompt countdown already set?
        if (isReactivation) {
            final String promptCountdownString = existingRecord.getPromptCountdownMillis();
            // A missing countdown counts as 0.
            long promptCountdown = (null != promptCountdownString) ? Long.parseLong(promptCountdownString) : 0L;
            // Example: old interval 10, new 30 and a stored countdown of 120000 ms give 120000 +
            // 60000 × 20 = 1320000. Going from 30 to 10 with the same countdown gives -1080000,
            // which is at or below zero and so counts as due in promptIfDue.
            final long promptIntervalMinutesOld = Long.parseLong(existingRecord.getPromptIntervalMinutes());

            // Add the difference between the new and old prompt intervals to the countdown
            promptCountdown += 60000L * (promptIntervalMinutes - promptIntervalMinutesOld);
            existingRecord.setPromptCountdownMillis(Long.toString(promptCountdown));
        }

        // Compliance state, prompts shown and minutes out of compliance are not written here, so a
        // new signature carries on with the counters already stored.
        existingRecord.setSignature(signature);

        existingRecord.setEnforcementAction(enforcementAction.toString());
        existingRecord.setPostPromptEnforcementAction(postPromptAction.toString());
        // The prompt limit is stored in the PromptCount field.
        existingRecord.setPromptCount(Long.toString(maxPrompts));
        existingRecord.setPromptIntervalMinutes(Long.toString(promptIntervalMinutes));
        existingRecord.setPromptUserFlag(Long.toString(promptUser ? 1L : 0L));

        // Each activation clears actionTaken, so the post-prompt action can run again.
        existingRecord.setPostPromptActionDone(Boolean.toString(false));

        // Save it!
        db.saveProfile(existingRecord);
    }

    /**
     * Read in the state from the profile in the database
     */
    private synchronized void loadState() {
        logger.log(ReportLogger.debugLevel, getClass(), "Reading " + ruleName + " compliance status from database"); //$NON-NLS$

        // Read in our stored profile
        final ComplianceRuleProfile existingState = (ComplianceRuleProfile) db.getProfile(getProfileName(), DbEnum.COMPLIANCE_RULE_DATA);
        // Without a stored profile or with an empty signature nothing is read, and the in-memory
        // fields keep their previous values.
        if (null != existingState && !StringUtils.isEmpty(existingState.getSignature())) {
            loadFromProfile(existingState);
            ruleData = existingState.getRuleData();
            checkApplicationsChanged();
        }
    }

    /**
     * Returns code 0 with a message when the rule is unchanged or activated, and 1 when it is
     * rejected. Example: an incoming count of 3 goes to activatePrompt, 0 goes to
     * activateWithoutPrompts, and -1 removes the profile and fails.
     */
    @Override
    public Pair<Integer, String> evaluateRule(ComplianceRule rule) {
        final long newMaxPrompts = rule.getCount();
        final String newSignature = rule.getSignature();

        // Check if we need to do anything
        logger.log(ReportLogger.infoLevel, getClass(), "new " + ruleName + " compliance rule received in compliance profile"); //$NON-NLS$
        // An identical signature skips all validation and leaves the stored state, counters
        // included, untouched.
        if ((null != signature) && (signature.equals(newSignature))) {
            logger.log(ReportLogger.infoLevel, getClass(),
                    "received " + ruleName + " compliance rule is identical to currently active one"); //$NON-NLS$
            return Pair.create(0,
                    "received " + ruleName + " compliance rule is identical to currently active one"); //$NON-NLS$
        }

        // Checks that apply to activation of a new signature:
        if (newMaxPrompts < 0) {
            removeProfile();
            logger.log(ReportLogger.errorLevel, getClass(),
                    "newly received " + ruleName + " compliance rule has invalid prompt count"); //$NON-NLS$
            return Pair.create(1, "newly received " + ruleName + " compliance rule has invalid prompt count"); //$NON-NLS$
        }

        return (0 == newMaxPrompts) ? activateWithoutPrompts(rule, newSignature) : activatePrompt(rule, newSignature, newMaxPrompts);
    }

    /**
     * Writes the running counters back to the profile. It does nothing when the profile is
     * missing, incomplete according to hasParams, or holds a signature other than the one in
     * memory, so counters are not written onto a profile activated under another signature.
     */
    @Override
    synchronized void onEnforcementApplied() {
        logger.log(ReportLogger.debugLevel, getClass(), "Updating " + ruleName + " compliance state in database"); //$NON-NLS$
        checkApplicationsChanged();

        final ComplianceRuleProfile existingState = (ComplianceRuleProfile) db.getProfile(getProfileName(), DbEnum.COMPLIANCE_RULE_DATA);

        // If not created or not complete, return
        if (null == existingState || !existingState.hasParams()) {
            return;
        }

        // Skip if the signature in the database is different
        if (!signature.equals(existingState.getSignature())) {
            return;
        }

        // newRecord is the same object as existingState, not a copy.
        final ComplianceRuleProfile newRecord = existingState;

        // Set our compliance state and save it
        newRecord.setComplianceState(state.toString());
        newRecord.setPromptsShown(Long.toString(promptsShown));
        newRecord.setPromptCountdownMillis(Long.toString(promptCountdownMillis));
        newRecord.setPostPromptActionDone(Boolean.toString(actionTaken));
        newRecord.setMinutesOutOfCompliance(Long.toString(minutesOutOfCompliance));
        newRecord.setLastTick(Long.toString(lastTick));
        newRecord.setRuleData(ruleData);
        db.saveProfile(newRecord);
    }

    /**
     * Shows a prompt when the countdown is at or below zero and the limit is not yet reached, then
     * restarts the countdown at the full interval. promptsShown and the countdown keep advancing
     * even past the limit. Example: interval 15 minutes, countdown -2000 and 1 of 3 prompts shown
     * give a prompt, promptsShown 2 and a countdown of 900000.
     */
    protected void promptIfDue() {
        // is the prompt time due (also covers the initial 0 prompt count)
        if (promptCountdownMillis <= 0) {
            // if maxPrompts is -1, then it's infinite prompts
            if ((-1 == maxPrompts) || (promptsShown < maxPrompts)) {
                logger.log(ReportLogger.debugLevel, getClass(), "Prompting user for " + ruleName + " compliance rule"); //$NON-NLS$
                notifier.onComplianceMessage(resources.getString(promptResId));
            }
            promptsShown++;
            // Reset countdown
            promptCountdownMillis = promptIntervalMinutes * 60000L;
        }
    }

    /**
     * Returns true only when no detection data is stored, otherwise false; in both cases the
     * profile is updated at the end.
     */
    @Override
    public boolean checkCompliance() {
        logger.log(ReportLogger.debugLevel, getClass(), "Checking compliance for " + ruleName + " detection rule"); //$NON-NLS$
        // reload state from the db
        loadState();
        // time elapsed since the last tick
        final long prevTick = lastTick;
        // elapsedRealtime counts from boot, so a lastTick saved before a reboot can be larger than
        // the current value; the resulting negative difference is clamped to zero.
        lastTick = SystemClock.elapsedRealtime();
        long millis = lastTick - prevTick;
        if (millis < 0) {
            millis = 0;
        }
        boolean remainCompliant = false;
        // With no detection data, resetState restores compliance and the rule reports compliant.
        if (TextUtils.isEmpty(ruleData)) {
            resetState();
            remainCompliant = true;
        } else {
            final ComplianceState currentState = state;
            // First tick with detection data: zeroing the countdown lets promptIfDue show the
            // first prompt on this same tick, and the minutes out of compliance restart from zero.
            if (currentState == ComplianceState.COMPLIANT) {
                markNonCompliant();
                promptCountdownMillis = 0;
                minutesOutOfCompliance = 0;
            } else if (currentState == ComplianceState.PROMPTING) {
                logger.log(ReportLogger.debugLevel, getClass(),
                        "minutes out of compliance for " + ruleName + " compliance: " + minutesOutOfCompliance); //$NON-NLS$
                // Whole minutes per tick; the sub-minute remainder is carried to the next tick by
                // holding lastTick back by that amount.
                final long wholeMillis = millis - (millis % 60000L);
                // Example: 150000 ms elapsed gives wholeMillis 120000. Two minutes are added, the
                // countdown drops by 120000, and lastTick moves back 30000 so those 30 seconds are
                // counted on the next tick.
                minutesOutOfCompliance += wholeMillis / 60000L;
                promptCountdownMillis -= wholeMillis;
                lastTick -= millis - wholeMillis;
                logger.log(ReportLogger.debugLevel, getClass(),
                        "new minutes out of compliance for " + ruleName + " compliance: " + minutesOutOfCompliance); //$NON-NLS$
                // Caps the countdown at one full interval, for example after storeState has added
                // an interval increase to it.
                promptCountdownMillis = Math.min(promptCountdownMillis, promptIntervalMinutes * 60000L);
            }
            // Any other state, including END_ACTION_TAKEN, skips the time accounting, but a PROMPT
            // rule still checks whether a prompt is due.
            if (enforcementAction == EnforcementAction.PROMPT) {
                promptIfDue();
            }
        }
        onEnforcementApplied();
        return remainCompliant;
    }
}
