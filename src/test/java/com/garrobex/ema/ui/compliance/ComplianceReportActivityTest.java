package com.garrobex.ema.ui.compliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.uiservicecontract.ComplianceReport;
import com.garrobex.ema.uiservicecontract.ComplianceReportItem;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The compliance report screen over a bound service that answers the report request as EMAService
 * does: a Bundle holding the ComplianceReport parcel under the COMPLIANCE_REPORT key, or an error.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplianceReportActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** resultCode 0 delivers the report; any other code is an error reply. */
    private ComplianceReportActivity open(ComplianceReport report, int resultCode) {
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("fetchData") && StateKey.COMPLIANCE_REPORT.getValue().equals(args[0])) {
                        Bundle reply = new Bundle();
                        reply.putParcelable(StateKey.COMPLIANCE_REPORT.name(), report);
                        ((ResultReceiver) args[1]).send(resultCode, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        ComplianceReportActivity activity = Robolectric.buildActivity(ComplianceReportActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void compliantReportShowsTheMessageAndItsItems() {
        ComplianceReportItem item = ComplianceReportItem.builder().setThreatType(ComplianceReportItem.ThreatType.PASSWORD_WORKSPACE)
                .setResolvable(true).setDetails(Collections.emptyList()).build();
        ComplianceReportActivity activity = open(new ComplianceReport(true, Arrays.asList(item)), 0);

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
        ComplianceReportItem item = ComplianceReportItem.builder().setThreatType(ComplianceReportItem.ThreatType.MANDATORY_MISSING)
                .setResolvable(false).setDetails(Arrays.asList("Mail")).setDescription("wipe").build();
        ComplianceReportActivity activity = open(new ComplianceReport(false, Arrays.asList(item)), 0);

        assertEquals(View.GONE, activity.findViewById(R.id.buds_compliance_report_compliant_message).getVisibility());
        assertEquals(1, ((ListView) activity.findViewById(R.id.buds_compliance_report_list)).getAdapter().getCount());
    }

    @Test
    public void emptyReportOrErrorShowsNoListAndClosesTheLoadingDialog() {
        ComplianceReportActivity empty = open(new ComplianceReport(true, Collections.emptyList()), 0);
        assertEquals(View.GONE, empty.findViewById(R.id.buds_compliance_report_compliant_message).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.buds_compliance_report_list).getVisibility());

        ComplianceReportActivity failed = open(null, 1);
        assertNull(((ListView) failed.findViewById(R.id.buds_compliance_report_list)).getAdapter());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
