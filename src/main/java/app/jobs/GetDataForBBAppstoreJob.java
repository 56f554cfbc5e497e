/*
 * Collects three facts for the app store caller into a result bundle. They are whether SSAM is
 * available through the app manager, the stored activation type, and whether the device is in an
 * AFW full-control or privacy mode while having neither a user Google id nor an AFW domain type.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.emalib.util.ManagementModes;

public class GetDataForBBAppstoreJob extends ResultJob {

    public GetDataForBBAppstoreJob(Intent intent, CompletionHandler handler, JobPriority priority) {
        super(intent, handler, priority);
    }

    @Override
    protected Bundle computeResult() {
        final Bundle result = new Bundle();

        final ServiceContainer serviceContainer = ServiceContainer.getInstance();
        final Db db = serviceContainer.getDb();
        final EnrolProfile enrolProfile = (EnrolProfile)db.getProfile(DbEnum.ENROL_DATA);
        final DirectBootProfile directBootProfile = (DirectBootProfile)db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        final boolean isSsamAvailable = serviceContainer.getAppManager().isSsamAvailable();
        final String activationType = db.getActivationType();
        // The && chain short-circuits: when the mode check is false, neither profile is touched,
        // so the profiles only need to exist in those modes. TextUtils.isEmpty treats both null
        // and "" as empty.
        final boolean isAfwWithoutGoogleAccount =
                ManagementModes.isAfwFullControlOrPrivacy(activationType) &&
                        TextUtils.isEmpty(enrolProfile.getUserGoogleId()) &&
                        TextUtils.isEmpty(directBootProfile.getAfwDomainType());

        // These literal keys are the contract with whoever reads the result bundle.
        result.putBoolean("IS_SSAM_AVAILABLE", isSsamAvailable);
        result.putString("ACTIVATION_TYPE", activationType);
        result.putBoolean("IS_AFW_WITHOUT_GOOGLE_ACCOUNT", isAfwWithoutGoogleAccount);

        return result;
    }

    @Override
    protected String getJobName() {
        return "GetDataForBBAppstoreJob";
    }
}
