package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.uiservicecontract.NocServerStateData;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.device2.ActivationChecker;
import z1.ReportLogger;

/**
 * The debug options screen: the server choice is saved through a bound service that stores
 * DEV_NOC_SERVER_URL_STATE as EMAService does; debug logging is switched in the logger and the prefs.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugOptionsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> savedServers = new ArrayList<>();
    private final List<Object[]> reapplied = new ArrayList<>();

    @After
    public void resetDebugLogging() {
        ReportLogger.getInstance().setDebugEnabled(false);
        ActivationChecker.getInstance().setContext(null);
    }

    private DebugOptionsActivity open(boolean activated) {
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("saveState") && StateKey.DEV_NOC_SERVER_URL_STATE.name().equals(args[0])) {
                        Bundle value = (Bundle) args[1];
                        value.setClassLoader(NocServerStateData.class.getClassLoader());
                        savedServers.add(((NocServerStateData) value.getParcelable("value")).getServerState());
                        ((ResultReceiver) args[2]).send(0, new Bundle());
                    }
                    if (method.getName().equals("setEnabled")) {
                        reapplied.add(args);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        ActivationChecker.getInstance().setContext(app);
        Intent intent = new Intent(app, DebugOptionsActivity.class).putExtra("activated", activated);
        DebugOptionsActivity activity = Robolectric.buildActivity(DebugOptionsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chooseCustomServer(DebugOptionsActivity activity, String url) {
        ((Spinner) activity.findViewById(R.id.noc_server_spinner)).setSelection(1);
        idle();
        EditText urlField = activity.findViewById(R.id.custom_noc_server_edit_text);
        assertEquals(View.VISIBLE, urlField.getVisibility());
        urlField.setText(url);
        activity.findViewById(R.id.debug_screen_ok_button).performClick();
        idle();
    }

    @Test
    public void customServerIsSavedAndTheScreenCloses() {
        DebugOptionsActivity activity = open(true);
        chooseCustomServer(activity, "https://noc.example.test");

        assertEquals(List.of("https://noc.example.test"), savedServers);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customServerWithoutHostIsRefused() {
        DebugOptionsActivity activity = open(true);
        chooseCustomServer(activity, "https://");

        assertEquals(activity.getString(R.string.noc_server_incorrect_url_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(savedServers.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void debugLoggingIsSwitchedOnAndProductionSavesNoUrl() {
        DebugOptionsActivity activity = open(true);
        ((CheckBox) activity.findViewById(R.id.debug_logging_checkbox)).setChecked(true);
        activity.findViewById(R.id.debug_screen_ok_button).performClick();
        idle();

        assertTrue(ReportLogger.getInstance().isDebugEnabled());
        assertTrue(ActivationChecker.getInstance().isDebugLoggingMode());
        assertEquals(10, shadowOf(activity).getResultCode());
        assertEquals(1, savedServers.size());
        assertEquals(null, savedServers.get(0));
    }

    /** Once activated, a confirmed reapply asks the service to refresh every configuration; its answer ends the wait. */
    @Test
    public void confirmedReapplyRefreshesTheConfigurationUntilTheServiceAnswers() {
        DebugOptionsActivity activity = open(true);
        activity.findViewById(R.id.reapply_configuration_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.reapply_configuration_alert_dialog_text),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, reapplied.size());
        assertEquals(true, reapplied.get(0)[0]);
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ((ResultReceiver) reapplied.get(0)[1]).send(0, new Bundle());
        idle();
        assertFalse(progress.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void beforeActivationThereIsNoReapplyAndCancelReturnsCanceled() {
        DebugOptionsActivity activity = open(false);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.reapply_configuration_button).getVisibility());
        activity.findViewById(R.id.debug_screen_cancel_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
