package com.garrobex.ema.ui.compliance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.ui.applications.ApplicationsActivity;
import com.garrobex.ema.uiservicecontract.ComplianceReportItem;
import com.garrobex.ema.uiservicecontract.ComplianceReportItem.ThreatType;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Compliance report rows, with items built the way ComplianceHandler builds them: resolvable is
 * the compliance flag, description the action, summary the date, blocking the work apps button.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplianceReportAdapterTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private View row(ComplianceReportItem item) {
        return new ComplianceReportAdapter(Collections.singletonList(item), activity)
                .getView(0, null, new FrameLayout(activity));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void compliantItemShowsTitleAndLabelOnly() {
        View row = row(ComplianceReportItem.builder().setThreatType(ThreatType.PASSWORD_WORKSPACE)
                .setResolvable(true).setDetails(Arrays.asList("6 digits")).setBlocking(true).build());

        assertEquals(activity.getString(R.string.device_password_compliance_title), text(row, R.id.buds_compliance_report_item_title));
        assertEquals(activity.getString(R.string.compliant), text(row, R.id.buds_compliance_report_item_is_compliant_text));
        assertEquals(View.GONE, row.findViewById(R.id.buds_compliance_report_item_reason).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.buds_compliance_report_item_date).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.buds_compliance_report_work_apps).getVisibility());
    }

    @Test
    public void breachListsEachDetailWithActionDateAndOpensWorkApps() {
        View row = row(ComplianceReportItem.builder().setThreatType(ThreatType.MANDATORY_MISSING)
                .setResolvable(false).setDetails(Arrays.asList("Mail", "Docs")).setDescription("wipe")
                .setSummary("2026-12-01").setBlocking(true).build());

        assertEquals(activity.getString(R.string.not_compliant), text(row, R.id.buds_compliance_report_item_is_compliant_text));
        assertEquals(String.format(activity.getString(R.string.required_work_apps_reason), "Mail") + "\r\n"
                + String.format(activity.getString(R.string.required_work_apps_reason), "Docs"),
                text(row, R.id.buds_compliance_report_item_reason));
        assertEquals(activity.getString(R.string.wipe_message), text(row, R.id.buds_compliance_report_item_message));
        assertEquals("2026-12-01", text(row, R.id.buds_compliance_report_item_date));

        assertEquals(View.VISIBLE, row.findViewById(R.id.buds_compliance_report_work_apps).getVisibility());
        row.findViewById(R.id.buds_compliance_report_work_apps).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplicationsActivity.class.getName(), started.getComponent().getClassName());
    }

    /** ComplianceHandler gives password items one empty detail, so their reason names the side in full. */
    @Test
    public void passwordReasonNamesTheSideWithoutADetail() {
        View row = row(ComplianceReportItem.builder().setThreatType(ThreatType.PASSWORD_WORKSPACE)
                .setResolvable(false).setDetails(Collections.singletonList("")).build());
        assertEquals(activity.getString(R.string.workspace_password_compliance_reason), text(row, R.id.buds_compliance_report_item_reason));
        row = row(ComplianceReportItem.builder().setThreatType(ThreatType.PASSWORD_DEVICE_AND_WORKSPACE)
                .setResolvable(false).setDetails(Collections.singletonList("")).build());
        assertEquals(activity.getString(R.string.device_and_workspace_passwords_compliance_reason),
                text(row, R.id.buds_compliance_report_item_reason));
    }

    @Test
    public void attestationFailureHasOwnLabelAndNoReasonOrUnknownAction() {
        View row = row(ComplianceReportItem.builder().setThreatType(ThreatType.PLAY_INTEGRITY_ATTESTATION_FAILED)
                .setResolvable(false).setDetails(Arrays.asList("basic")).setDescription("Wipe").build());

        assertEquals(activity.getString(R.string.play_integrity_attestation_failed_non_compliant),
                text(row, R.id.buds_compliance_report_item_is_compliant_text));
        assertEquals(View.GONE, row.findViewById(R.id.buds_compliance_report_item_reason).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.buds_compliance_report_item_message).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.buds_compliance_report_work_apps).getVisibility());
    }
}
