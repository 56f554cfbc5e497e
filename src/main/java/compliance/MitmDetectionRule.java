package compliance;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.platform.PlatformManager;
import com.brarovia.mobilefusion.client.R;

import notifications.NotificationHelper;

/**
 * ruleName differs from the profile key; the database entry is found only through getProfileName().
 */
public class MitmDetectionRule extends DetectionComplianceRule {

    public MitmDetectionRule(MDMInterfaceFactory mdmFactory, Db db, NotificationHelper notifications,
                      PlatformManager platformManager) {
        super(mdmFactory, db, notifications, platformManager);
        // These fields are set after the super constructor has already run loadState(), which used
        // ruleName and getProfileName().
        ruleName = "mitmdetection";
        promptBehaviourKey = "mtdmitmdetected.enforcement.behaviour.prompt.method";
        promptResId = R.string.compliance_insecure_network_prompt;
    }

    @Override
    protected String getProfileName() {
        // Must not depend on instance fields, because the superclass constructor calls it before
        // they are assigned.
        return "mitmdetectionComplianceRule";
    }

    @Override
    public String getRuleId() {
        final StringBuilder msg = new StringBuilder();
        msg.append(resources.getString(R.string.device_is_not_compliant)).append(" ").
                append(resources.getString(R.string.device_insecure_network_compliance_reason));
        return msg.toString();
    }

    @Override
    protected void appendStatus(final StringBuffer mainStatus) {
        super.appendStatus(mainStatus);
        // Adds one "detectedInsecureNetworkPackages=<ruleData>" line ending in CRLF after the base
        // details.
        mainStatus.append("detectedInsecureNetworkPackages="); //$NON-NLS$
        mainStatus.append(ruleData);
        mainStatus.append("\r\n"); //$NON-NLS$
    }
}
