package com.garrobex.ema.ui.compliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovia.mobilefusion.client.R;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.garrobex.ema.service.persistence.BreachProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.util.BDMIUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ContainerReset;
import app.ServiceContainer;
import state.ActivationState;

/**
 * The compliance report screen over the bound EMAService, which answers the report request with the
 * ComplianceReport parcel under the COMPLIANCE_REPORT key built from the stored breach report, or an error.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplianceReportActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    private static void activate(String managementType) {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType(managementType);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
    }

    /** The server's breach report as the client stores it (none if empty), then the screen over EMAService. */
    private ComplianceReportActivity open(String... breach) {
        if (breach.length > 0) {
            Db db = ServiceContainer.getInstance().getDb();
            BreachProfile profile = db.getOrCreateProfile("breach", DbEnum.DEVICE_BREACH);
            List<ConfigItem> items = new ArrayList<>();
            for (int i = 0; i < breach.length; i += 2) {
                items.add(BDMIUtils.createConfigItem(breach[i], breach[i + 1]));
            }
            profile.loadConfigItems(items);
            db.saveProfile(profile);
        }
        ComplianceReportActivity activity = Robolectric.buildActivity(ComplianceReportActivity.class).setup().get();
        // The service's answer is posted to the main looper once its report job has it; it closes the loading dialog.
        for (long end = System.currentTimeMillis() + 10000; ShadowDialog.getLatestDialog().isShowing()
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return activity;
    }

    @Test
    public void compliantReportShowsTheMessageAndItsItems() {
        // The client's default password rule, which the device meets.
        ComplianceReportActivity activity = open();

        TextView message = activity.findViewById(R.id.buds_compliance_report_compliant_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.device_is_compliant), message.getText().toString());
        ListView list = activity.findViewById(R.id.buds_compliance_report_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void breachHidesTheCompliantMessage() {
        activate("ANDROID_MANAGEMENT");
        ComplianceReportActivity activity = open("metadata.enforcement.application.mandatory.missing", "true",
                "metadata.enforcement.application.mandatory.missing.reason", "Mail",
                "metadata.enforcement.application.mandatory.missing.warn", "true",
                "metadata.enforcement.application.mandatory.missing.warn.action", "wipe");

        assertEquals(View.GONE, activity.findViewById(R.id.buds_compliance_report_compliant_message).getVisibility());
        assertEquals(1, ((ListView) activity.findViewById(R.id.buds_compliance_report_list)).getAdapter().getCount());
    }

    @Test
    public void emptyReportOrErrorShowsNoListAndClosesTheLoadingDialog() {
        // Android Management has no default password rule: with no breach the report lists nothing.
        activate("ANDROID_MANAGEMENT");
        ComplianceReportActivity empty = open();
        assertEquals(View.GONE, empty.findViewById(R.id.buds_compliance_report_compliant_message).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.buds_compliance_report_list).getVisibility());

        // The report job fails (a work profile's breach report with no enrolment data stored): the service answers an
        // error.
        activate("AFW_USER_PRIVACY");
        ServiceContainer.getInstance().getDb().clearProfiles(DbEnum.ENROL_DATA);
        ComplianceReportActivity failed = open("metadata.enforcement.application.mandatory.missing", "true");
        assertNull(((ListView) failed.findViewById(R.id.buds_compliance_report_list)).getAdapter());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
