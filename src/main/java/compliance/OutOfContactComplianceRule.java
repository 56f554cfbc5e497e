package compliance;

import android.os.SystemClock;
import android.util.Pair;

import app.config.ResourceProvider;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.ComplianceRuleProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.brarovia.mdm.v1.dto.ComplianceAction;
import com.brarovia.mdm.v1.dto.ComplianceRule;
import com.brarovia.mobilefusion.client.R;

import notifications.NotificationHelper;

import org.apache.commons.lang.StringUtils;

import tracking.ContactTracker;

/**
 * The "LastContactTime" rule: once the device has not reached the server for the rule's interval
 * (minutes), its action (wipe, enterprise wipe or quarantine) is due.
 */
public class OutOfContactComplianceRule extends ComplianceEnforcer {

    private final ContactTracker contactTracker;

    public OutOfContactComplianceRule(ContactTracker contactTracker, MDMInterfaceFactory mdmFactory, Db db,
                               NotificationHelper notifications, ResourceProvider resources) {
        super(mdmFactory, db, notifications, resources);
        this.contactTracker = contactTracker;
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile(getProfileName(), DbEnum.COMPLIANCE_RULE_DATA);
        if (profile != null && !StringUtils.isEmpty(profile.getSignature())) {
            loadFromProfile(profile);
        }
    }

    /**
     * The action class is matched by simple name; null means it is not recognised.
     */
    private EnforcementAction toEnforcementAction(ComplianceAction complianceAction) {
        switch (complianceAction.getClass().getSimpleName()) {
            case "FullWipeComplianceAction":
                return EnforcementAction.WIPE;
            case "EntWipeComplianceAction":
                return EnforcementAction.DEACTIVATE;
            case "QuarantineComplianceAction":
                return EnforcementAction.UNTRUST;
            default:
                return null;
        }
    }

    @Override
    public Pair<Integer, String> evaluateRule(ComplianceRule rule) {
        String newSignature = rule.getSignature();
        if (signature != null && signature.equals(newSignature)) {
            return Pair.create(0, "received out-of-contact rule is identical to currently active one");
        }
        long interval = rule.getInterval();
        if (interval < 1) {
            removeProfile();
            return Pair.create(1, "out-of-contact rule has invalid interval");
        }
        EnforcementAction action = rule.getComplianceAction() == null ? null : toEnforcementAction(rule.getComplianceAction());
        if (action == null) {
            removeProfile();
            return Pair.create(1, "out-of-contact rule has unrecognised enforcement action");
        }
        signature = newSignature;
        enforcementAction = action;
        postPromptAction = EnforcementAction.NOTHING;
        maxPrompts = 0;
        promptIntervalMinutes = interval;
        resetState();

        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getOrCreateProfile(getProfileName(), DbEnum.COMPLIANCE_RULE_DATA);
        profile.setSignature(signature);
        profile.setEnforcementAction(enforcementAction.toString());
        profile.setPostPromptEnforcementAction(postPromptAction.toString());
        profile.setPromptCount(Long.toString(maxPrompts));
        profile.setPromptIntervalMinutes(Long.toString(promptIntervalMinutes));
        profile.setPostPromptActionDone(Boolean.toString(false));
        db.saveProfile(profile);
        return Pair.create(0, "out-of-contact rule is successfully activated");
    }

    /**
     * The last contact is an elapsed-realtime reading, so one taken before a reboot (larger than
     * now) or none at all counts as in contact.
     */
    @Override
    public boolean checkCompliance() {
        long lastContact = contactTracker.getLastContactTime();
        long now = SystemClock.elapsedRealtime();
        minutesOutOfCompliance = lastContact > now ? 0 : (now - lastContact) / 60000L;
        boolean compliant = minutesOutOfCompliance < promptIntervalMinutes;
        if (compliant) {
            resetState();
        } else {
            markNonCompliant();
        }
        lastTick = now;
        onEnforcementApplied();
        return compliant;
    }

    @Override
    void onEnforcementApplied() {
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile(getProfileName(), DbEnum.COMPLIANCE_RULE_DATA);
        if (profile == null || signature == null || !signature.equals(profile.getSignature())) {
            return;
        }
        profile.setComplianceState(state.toString());
        profile.setMinutesOutOfCompliance(Long.toString(minutesOutOfCompliance));
        profile.setLastTick(Long.toString(lastTick));
        profile.setPostPromptActionDone(Boolean.toString(actionTaken));
        db.saveProfile(profile);
    }

    @Override
    protected String getProfileName() {
        return "outOfContactComplianceRule";
    }

    @Override
    public String getRuleId() {
        return resources.getString(R.string.device_is_not_compliant) + " "
                + resources.getString(R.string.device_out_of_contact_compliance_reason);
    }
}
