package com.garrobex.ema.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.ui.compliance.ComplianceReportActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The notification screens: outdated Play Store / Play services, and the compliance notice. */
@RunWith(RobolectricTestRunner.class)
public class NotificationScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outdatedStoreAndServicesSayItAndOkCloses() {
        Activity store = Robolectric.buildActivity(PlayStoreUpdateNotificationActivity.class).setup().get();
        assertEquals(app.getString(R.string.play_store_outdated), message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(store.isFinishing());

        Activity services = Robolectric.buildActivity(PlayServicesUpdateNotificationActivity.class).setup().get();
        assertEquals(app.getString(R.string.play_services_outdated_notification_text), message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(services.isFinishing());
    }

    @Test
    public void complianceNoticeMoreOpensTheReport() {
        Intent intent = new Intent(app, ComplianceFakeActivity.class)
                .putExtra("COMPLIANCE_TYPE", "ROOTED")
                .putExtra("NOTIFICATION_MESSAGE", "Your device is out of compliance");
        ComplianceFakeActivity activity = Robolectric.buildActivity(ComplianceFakeActivity.class, intent).setup().get();
        assertEquals("Your device is out of compliance", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(ComplianceReportActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordComplianceMoreAsksTheServiceToEnforceThePassword() {
        List<String> calls = new ArrayList<>();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    calls.add(method.getName());
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        // As on a device: unbinding does not call onServiceDisconnected (which unbinds again here).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent intent = new Intent(app, ComplianceFakeActivity.class)
                .putExtra("COMPLIANCE_TYPE", "password")
                .putExtra("NOTIFICATION_MESSAGE", "Set a device password");
        ComplianceFakeActivity activity = Robolectric.buildActivity(ComplianceFakeActivity.class, intent).setup().get();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(List.of("enforcePassword"), calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void complianceNoticeIgnoreOnlyCloses() {
        Intent intent = new Intent(app, ComplianceFakeActivity.class).putExtra("NOTIFICATION_MESSAGE", "x");
        ComplianceFakeActivity activity = Robolectric.buildActivity(ComplianceFakeActivity.class, intent).setup().get();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
