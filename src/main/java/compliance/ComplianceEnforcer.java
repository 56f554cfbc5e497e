/*
 * Base for compliance rules that track how a device drifts out of compliance and escalate
 * enforcement over time. Subclasses supply the rule id, the profile name, rule evaluation, the
 * compliance check and the reaction to an applied action. This class holds the shared state loaded
 * from a ComplianceRuleProfile: signature, actions, prompt limits and counters. markNonCompliant
 * moves COMPLIANT to PROMPTING or END_ACTION_TAKEN, markActionTaken forces END_ACTION_TAKEN, and
 * resetState returns to COMPLIANT. getNextAction and getCheckIntervalMinutes derive the next step
 * and the polling interval from that state.
 */
package compliance;

import android.util.Pair;

import app.config.ResourceProvider;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.ComplianceRuleProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.brarovia.mdm.v1.dto.ComplianceRule;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.IntegerValue;

import notifications.NotificationHelper;

import logging.ReportLogger;

public abstract class ComplianceEnforcer
{
    protected final Db db;
    protected final MDMInterfaceFactory interfaceFactory;
    protected final NotificationHelper notifier;
    protected final ResourceProvider resources;
    /**
     * Null or empty means no rule is enforced; see isRuleEnforced.
     */
    protected String signature;
    protected boolean enabled;
    protected final ReportLogger logger = ReportLogger.getInstance();
    protected EnforcementAction enforcementAction;
    protected EnforcementAction postPromptAction;
    protected long maxPrompts;
    protected long promptIntervalMinutes;
    protected boolean actionTaken;
    protected ComplianceState state;
    protected boolean promptUser;

    protected long minutesOutOfCompliance;
    protected long promptsShown;
    /**
     * Starts at Long.MAX_VALUE, the same default loadFromProfile uses when the profile has no
     * value.
     */
    protected long lastTick;
    protected long promptCountdownMillis;

    public ComplianceEnforcer(MDMInterfaceFactory interfaceFactory, Db db, NotificationHelper notificationHelper, ResourceProvider resources)
    {
        this.interfaceFactory = interfaceFactory;
        this.db = db;
        this.notifier = notificationHelper;
        state = ComplianceState.COMPLIANT;//initial state always compliant
        minutesOutOfCompliance = 0;
        promptsShown = 0;
        lastTick = Long.MAX_VALUE;
        actionTaken = false;
        promptUser = false;
        enabled = true;
        this.resources = resources;
    }

    public EnforcementAction getPostPromptAction()
    {
        return postPromptAction;
    }

    synchronized void removeProfile()
    {
        // Clearing the signature makes isRuleEnforced false even when no profile row exists.
        signature = "";
        logger.log(ReportLogger.debugLevel, getClass(), "Removing " + getProfileName());
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.findProfile(getProfileName(), DbEnum.COMPLIANCE_RULE_DATA);
        if (profile != null)
        {
            db.deleteProfile(profile);
        }
    }

    /**
     * Escalates from PROMPT to postPromptAction only after promptsShown exceeds maxPrompts and
     * minutesOutOfCompliance reaches maxPrompts * promptIntervalMinutes. A maxPrompts of -1 never
     * escalates. Example: maxPrompts 3 and interval 10 give postPromptAction after the fourth
     * prompt and 30 minutes.
     */
    public EnforcementAction getNextAction()
    {
        EnforcementAction nextAction = enforcementAction;

        if (enforcementAction == EnforcementAction.PROMPT)
        {
            logger.log(ReportLogger.debugLevel, getClass(), "prompts shown: " + promptsShown);
            logger.log(ReportLogger.debugLevel, getClass(), "maxPrompts: " + maxPrompts);
            if (maxPrompts != -1 && (promptsShown > maxPrompts))
            {
                if (minutesOutOfCompliance >= maxPrompts * promptIntervalMinutes)
                {
                    logger.log(ReportLogger.debugLevel, getClass(), "minute ooc: " + minutesOutOfCompliance);
                    logger.log(ReportLogger.debugLevel, getClass(), "max ooc minutes: " + maxPrompts * promptIntervalMinutes);
                    nextAction = postPromptAction;
                }
            }
        }
        logger.log(ReportLogger.debugLevel, getClass(), "Next enforcement action = " + nextAction.toString());
        return nextAction;
    }

    /**
     * Returns true when no integer item has the id; any nonzero value counts as enabled.
     */
    protected boolean isFlagEnabled(com.brarovia.mdm.v1.dto.ComplianceRule rule, String flagName)
    {
        boolean enabled = true;
        for (ConfigItem configItem : rule.getData().getItem())
        {
            // the first integer item with the given id decides
            if (configItem != null && configItem.getItemId().equalsIgnoreCase(flagName)
                    && configItem.getItemValue() instanceof IntegerValue)
            {
                enabled = ((IntegerValue) configItem.getItemValue()).getValue() != 0;
                break;
            }
        }
        return enabled;
    }

    /**
     * Action names must match EnforcementAction constants and counts must be numeric, or valueOf
     * and parseLong throw. Missing counters become 0, a missing state becomes COMPLIANT and a
     * missing last tick becomes Long.MAX_VALUE.
     */
    protected void loadFromProfile(ComplianceRuleProfile profile)
    {
        signature = profile.getSignature();
        enforcementAction = EnforcementAction.valueOf(profile.getEnforcementAction());
        postPromptAction = EnforcementAction.valueOf(profile.getPostPromptEnforcementAction());
        maxPrompts = Long.parseLong(profile.getPromptCount());
        promptIntervalMinutes = Long.parseLong(profile.getPromptIntervalMinutes());
        promptUser = profile.getPromptUserFlag() != null && Long.parseLong(profile.getPromptUserFlag()) != 0;
        state = profile.getComplianceState() == null ? ComplianceState.COMPLIANT : ComplianceState.valueOf(profile.getComplianceState());
        promptsShown = profile.getPromptsShown() == null ? 0 : Long.parseLong(profile.getPromptsShown());
        promptCountdownMillis = profile.getPromptCountdownMillis() == null ? 0 : Long.parseLong(profile.getPromptCountdownMillis());
        minutesOutOfCompliance = (profile.getMinutesOutOfCompliance() == null ? 0 : Long.parseLong(profile.getMinutesOutOfCompliance()));
        lastTick = profile.getLastTick() == null ? Long.MAX_VALUE : Long.parseLong(profile.getLastTick());
    }

    public abstract Pair<Integer, String> evaluateRule(ComplianceRule rule);

    /**
     * Gives 15 minutes when compliant or after the end action. While prompting it gives the
     * remaining countdown capped at 15: 300000 ms gives 5.0 and 1800000 ms gives 15.0. Any other
     * state returns Long.MAX_VALUE as a double.
     */
    public double getCheckIntervalMinutes()
    {
        double interval;
        switch (state)
        {
            case COMPLIANT:
            case END_ACTION_TAKEN:
                interval = 15;
                break;
            case PROMPTING:
                interval = Math.min((double)promptCountdownMillis / 60000.0, 15.0);
                break;
            default:
                interval = Long.MAX_VALUE;
        }

        return interval;
    }

    public EnforcementAction getCurrentAction()
    {
        return enforcementAction;
    }

    protected abstract String getProfileName();

    public boolean isRuleEnforced()
    {
        return signature != null && !signature.isEmpty();
    }

    public abstract boolean checkCompliance();

    protected void checkApplicationsChanged()
    {
        // Logs the status dump at debug level; an exception from appendStatus becomes part of the
        // logged text instead of propagating.
        StringBuffer msg = new StringBuffer();

        try
        {
            appendStatus(msg);
        }
        catch (Exception e)
        {
            msg.append("Exception happened during status reporting in ");
            msg.append(getProfileName());
            msg.append("-> [ ");
            msg.append(e.getMessage());
            msg.append(" ]");
        }
        logger.log(ReportLogger.debugLevel, getClass(), msg.toString());
    }

    /**
     * Dereferences both actions, so before they are loaded it throws NullPointerException, which
     * checkApplicationsChanged catches.
     */
    protected void appendStatus(StringBuffer msg)
    {
        msg.append(getProfileName());
        msg.append(":");
        msg.append("\r\n");
        msg.append(state);
        msg.append("; ");
        msg.append(enforcementAction.toString());
        msg.append("; ");

        msg.append("maxPrompts=");
        msg.append(Long.valueOf(maxPrompts).toString());
        msg.append("; ");

        msg.append("Interval=");
        msg.append(Long.valueOf(promptIntervalMinutes).toString());
        msg.append("; ");

        msg.append("UserFlag=");
        msg.append(Boolean.valueOf(promptUser).toString());
        msg.append("\r\n");

        msg.append("postPrompt=");
        msg.append(postPromptAction.toString());
        msg.append("; ");

        msg.append("promptsShown=");
        msg.append(Long.valueOf(promptsShown).toString());
        msg.append("; ");

        msg.append("last tick=");
        msg.append(lastTick);
        msg.append("; ");

        msg.append("minutesOOC=");
        msg.append(minutesOutOfCompliance);

        msg.append("\r\n");
    }

    public boolean isActionTaken()
    {
        return actionTaken;
    }

    public ComplianceState getComplianceState()
    {
        return state;
    }

    public void markActionTaken()
    {
        // Sets END_ACTION_TAKEN from any state, then lets the subclass react through
        // onEnforcementApplied.
        actionTaken = true;
        state = ComplianceState.END_ACTION_TAKEN;
        onEnforcementApplied();
    }

    abstract void onEnforcementApplied();

    protected void resetState()
    {
        // Leaves promptCountdownMillis and lastTick as they are.
        minutesOutOfCompliance = 0;
        promptsShown = 0;
        actionTaken = false;
        state = ComplianceState.COMPLIANT;
    }

    protected void markNonCompliant()
    {
        logger.log(ReportLogger.debugLevel, getClass(), "updating to non-compliant state");
        // Only a COMPLIANT rule moves, so repeated calls keep the counters and the countdown. A
        // PROMPT action starts prompting with a zero countdown; any other action goes straight to
        // END_ACTION_TAKEN.
        if (state == ComplianceState.COMPLIANT)
        {
            if (enforcementAction == EnforcementAction.PROMPT)
            {
                state = ComplianceState.PROMPTING;
                promptCountdownMillis = 0;
            }
            else
            {
                state = ComplianceState.END_ACTION_TAKEN;
            }
        }
    }
    public abstract String getRuleId();

}
