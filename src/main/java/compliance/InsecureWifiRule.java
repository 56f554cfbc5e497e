/*
 * Detection rule for insecure wifi. It supplies its own profile key, prompt key and prompt text,
 * and relies on the shared prompting and persistence logic of its base class.
 */
package compliance;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.platform.PlatformManager;
import com.brarovia.mobilefusion.client.R;

import notifications.NotificationHelper;

public class InsecureWifiRule extends DetectionComplianceRule {

    public InsecureWifiRule(MDMInterfaceFactory mdmFactory, Db db, NotificationHelper notifications,
                     PlatformManager platformManager) {
        super(mdmFactory, db, notifications, platformManager);
        ruleName = "mtdinsecurewifidetection";
        promptBehaviourKey = "mtdinsecurewifidetected.enforcement.behaviour.prompt.method";
        promptResId = R.string.compliance_insecure_wifi_prompt;
    }

    /**
     * Returns a constant, so the value is already correct when the super constructor calls
     * loadState.
     */
    @Override
    protected String getProfileName() {
        return "mtdinsecurewifidetectedComplianceRule";
    }

    @Override
    public String getRuleId() {
        // Builds the user-facing non-compliance reason from two string resources joined by a
        // space.
        final StringBuilder msg = new StringBuilder();
        msg.append(resources.getString(R.string.device_is_not_compliant)).append(" ").
                append(resources.getString(R.string.device_insecure_wifi_compliance_reason));
        return msg.toString();
    }

    @Override
    protected void appendStatus(final StringBuffer mainStatus) {
        super.appendStatus(mainStatus);
        // Adds the stored detection data after the base status, ending with CRLF; null data
        // appears as the text null.
        mainStatus.append("detectedInsecureWifiPackages="); //$NON-NLS$
        mainStatus.append(ruleData);
        mainStatus.append("\r\n"); //$NON-NLS$
    }
}
