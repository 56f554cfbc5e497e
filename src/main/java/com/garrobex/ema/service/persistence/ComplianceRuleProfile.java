/*
 * Keeps one compliance rule's progress as strings in the inherited parameter map: compliance
 * state, violation side, enforcement actions, prompt counts and intervals, last tick and rule
 * data. Every getter returns the raw stored string, or null when unset, and every setter stores
 * its argument unparsed. Numeric fields such as prompt counts must therefore be converted by the
 * caller. The protected constructors let subclasses store the same fields under another DbEnum,
 * while the public ones use COMPLIANCE_RULE_DATA. isCompliant is the only method here that
 * interprets a value.
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ComplianceRuleProfile extends Profile
{
    /**
     * No accessor in this class uses these keys. They are public so callers can address those map
     * entries by name.
     */
    public static final String APP_RESTRICTION_APP_LIST = "restricted_app_list";
    public static final String APP_RESTRICTION_RESTRICT_IN_PERSONAL_SIDE = "restricted_app_personal_side";
    public static final String APP_RESTRICTION_RULE_NAME = "apprestrictionComplianceRule";
    public static final String APP_RESTRICTION_SUPPORT_IN_PERSONAL_SPACE_KNOX_FC = "support_restrictedApp_personalSpace_KnoxFC";
    /**
     * This is a value, not a key; isCompliant compares the state against it case-insensitively.
     */
    private static final String COMPLIANT_STATE = "COMPLIANT";
    private static final String ENFORCEMENT_ACTION = "enforcementAction";
    private static final String LAST_TICK = "lastTick";
    private static final String MINUTES_OUT_OF_COMPLIANCE = "minutesOutOfCompliance";
    private static final String POST_PROMPT_ACTION_DONE = "postPromptActionDone";
    private static final String POST_PROMPT_ENFORCEMENT_ACTION = "postPromptEnforcementAction";
    private static final String PROMPT_COUNT = "promptCount";
    private static final String PROMPT_COUNTDOWN = "promptCountdownMillis";
    private static final String PROMPT_INTERVAL_MINUTES = "promptInterval";
    private static final String PROMPTS_SHOWN = "promptIntervalsExpired";
    private static final String PROMPT_USER_FLAG = "promptType";
    private static final String COMPLIANCE_STATE = "ComplianceState";
    private static final String COMPLIANCE_VIOLATION_SIDE = "complianceViolationSide";
    private static final String RULE_DATA = "ruleData";

    /**
     * id and parameters are replaced after delegation, and the passed map itself becomes the
     * backing store.
     */
    public ComplianceRuleProfile(int id, String signature, String type, Map<String, String> parameters)
    {
        this(signature);
        this.id = id;
        this.signature = type;
        this.parameters = parameters;
    }

    /**
     * Works like the public constructor but lets a subclass choose its DbEnum.
     */
    protected ComplianceRuleProfile(int id, String signature, String type, Map<String, String> parameters, DbEnum dbEnum)
    {
        this(signature, dbEnum);
        this.id = id;
        this.signature = type;
        this.parameters = parameters;
    }

    public ComplianceRuleProfile(String signature)
    {
        super(signature, DbEnum.COMPLIANCE_RULE_DATA);
    }

    protected ComplianceRuleProfile(String signature, DbEnum dbEnum)
    {
        super(signature, dbEnum);
    }

    public String getComplianceState()
    {
        return parameters.get(COMPLIANCE_STATE);
    }

    public String getComplianceViolationSide()
    {
        return parameters.get(COMPLIANCE_VIOLATION_SIDE);
    }

    public String getEnforcementAction()
    {
        return parameters.get(ENFORCEMENT_ACTION);
    }

    public String getLastTick()
    {
        return parameters.get(LAST_TICK);
    }

    public String getMinutesOutOfCompliance()
    {
        return parameters.get(MINUTES_OUT_OF_COMPLIANCE);
    }

    public String getPostPromptActionDone()
    {
        return parameters.get(POST_PROMPT_ACTION_DONE);
    }

    public String getPostPromptEnforcementAction()
    {
        return parameters.get(POST_PROMPT_ENFORCEMENT_ACTION);
    }

    public String getPromptCount()
    {
        return parameters.get(PROMPT_COUNT);
    }

    public String getPromptCountdownMillis()
    {
        return parameters.get(PROMPT_COUNTDOWN);
    }

    public String getPromptIntervalMinutes()
    {
        return parameters.get(PROMPT_INTERVAL_MINUTES);
    }

    public String getPromptUserFlag()
    {
        return parameters.get(PROMPT_USER_FLAG);
    }

    public String getPromptsShown()
    {
        return parameters.get(PROMPTS_SHOWN);
    }

    public String getRuleData()
    {
        return parameters.get(RULE_DATA);
    }

    /**
     * A null or empty state counts as compliant, so a rule whose state was never set reads as
     * compliant. Otherwise the state must equal "COMPLIANT" in any casing: "compliant" gives true,
     * while "NON_COMPLIANT" gives false.
     */
    public boolean isCompliant()
    {
        String state = parameters.get(COMPLIANCE_STATE);
        return ((StringUtils.isEmpty(state)) || state.equalsIgnoreCase(COMPLIANT_STATE));
    }

    /**
     * Any string is accepted here; isCompliant treats only an empty value or some casing of
     * "COMPLIANT" as compliant.
     */
    public void setComplianceState(String state)
    {
        parameters.put(COMPLIANCE_STATE, state);
    }

    public void setComplianceViolationSide(String side)
    {
        parameters.put(COMPLIANCE_VIOLATION_SIDE, side);
    }

    public void setEnforcementAction(String action)
    {
        parameters.put(ENFORCEMENT_ACTION, action);
    }

    public void setLastTick(String lastTick)
    {
        parameters.put(LAST_TICK, lastTick);
    }

    public void setMinutesOutOfCompliance(String minutes)
    {
        parameters.put(MINUTES_OUT_OF_COMPLIANCE, minutes);
    }

    public void setPostPromptActionDone(String done)
    {
        parameters.put(POST_PROMPT_ACTION_DONE, done);
    }

    public void setPostPromptEnforcementAction(String action)
    {
        parameters.put(POST_PROMPT_ENFORCEMENT_ACTION, action);
    }

    /**
     * Stored as given, and getPromptCount returns the same string, so callers must keep it
     * parseable.
     */
    public void setPromptCount(String count)
    {
        parameters.put(PROMPT_COUNT, count);
    }

    public void setPromptCountdownMillis(String millis)
    {
        parameters.put(PROMPT_COUNTDOWN, millis);
    }

    public void setPromptIntervalMinutes(String minutes)
    {
        parameters.put(PROMPT_INTERVAL_MINUTES, minutes);
    }

    public void setPromptUserFlag(String userFlag)
    {
        parameters.put(PROMPT_USER_FLAG, userFlag);
    }

    public void setPromptsShown(String shown)
    {
        parameters.put(PROMPTS_SHOWN, shown);
    }

    /**
     * Rule data is an opaque string here, and nothing parses or validates it on write.
     */
    public void setRuleData(String data)
    {
        parameters.put(RULE_DATA, data);
    }
}
