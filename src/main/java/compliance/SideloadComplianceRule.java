package compliance;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.platform.PlatformManager;
import com.brarovia.mobilefusion.client.R;

import notifications.NotificationHelper;

/**
 * Detection rule for apps installed from outside the app stores, reported by MTD; ruleData holds their package names.
 */
public class SideloadComplianceRule extends DetectionComplianceRule {

    public SideloadComplianceRule(MDMInterfaceFactory mdmFactory, Db db, NotificationHelper notifications,
            PlatformManager platformManager) {
        super(mdmFactory, db, notifications, platformManager);
        ruleName = "mtd.sideload";
        promptBehaviourKey = "mtdsideloaddetected.enforcement.behaviour.prompt.method";
        promptResId = R.string.compliance_sideload_prompt;
    }

    @Override
    protected String getProfileName() {
        return "sideloadComplianceRule";
    }

    @Override
    public String getRuleId() {
        return resources.getString(R.string.device_is_not_compliant) + " "
                + resources.getString(R.string.device_sideload_compliance_reason);
    }

    @Override
    protected void appendStatus(final StringBuffer mainStatus) {
        super.appendStatus(mainStatus);
        mainStatus.append("detectedSideloadedPackages=");
        mainStatus.append(ruleData);
        mainStatus.append("\r\n");
    }
}
