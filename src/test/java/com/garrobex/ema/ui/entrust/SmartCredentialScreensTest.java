package com.garrobex.ema.ui.entrust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.ui.widget.PasswordEditText;
import com.garrobex.ema.uiservicecontract.SmartCredentialData;
import com.garrobex.ema.uiservicecontract.SmartCredentialParameter;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The smart credential list and configuration screens over a bound service that answers as
 * EMAService does: the credential list under SMART_CREDENTIALS, and setCredentials' boolean result.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartCredentialScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> saved = new ArrayList<>();
    private final List<Object[]> scanned = new ArrayList<>();
    private boolean importResult = true;
    private int importCode;

    /** fetchResultCode 0 answers the list; any other code is an error reply. */
    private void bind(int fetchResultCode) {
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    Bundle reply = new Bundle();
                    if (method.getName().equals("fetchData") && StateKey.SMART_CREDENTIALS.getValue().equals(args[0])) {
                        reply.putParcelableArrayList(StateKey.SMART_CREDENTIALS.name(), new ArrayList<>(Arrays.asList(
                                new SmartCredentialData("7", "", "Group A", false),
                                new SmartCredentialData("8", "Badge", "Group B", true))));
                        reply.putString("EMAErrorDescription", "failed");
                        ((ResultReceiver) args[1]).send(fetchResultCode, reply);
                    } else if (method.getName().equals("authenticate")) {
                        scanned.add(new Object[]{args[0], args[1], ((SecureCharValue) args[2]).getString()});
                        reply.putBoolean("smart.credential.result", true);
                        ((ResultReceiver) args[3]).send(0, reply);
                    } else if (method.getName().equals("setCredentials")) {
                        saved.add(args);
                        reply.putBoolean("smart.credential.result", importResult);
                        ((ResultReceiver) args[2]).send(importCode, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsTheCredentialsAndActivateOpensTheConfiguration() {
        bind(0);
        SmartCredentialListActivity activity = Robolectric.buildActivity(SmartCredentialListActivity.class).setup().get();
        idle();

        ListView list = activity.findViewById(R.id.credentials_list);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.smart_credential_activate_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmartCredentialConfigActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Group A", next.getStringExtra("ucp_group_name"));
        assertFalse(next.getBooleanExtra("credential_activated", true));
        assertNull(next.getStringExtra("credential_name"));

        // import on the active credential asks EMAService to import its certificates
        list.getAdapter().getView(1, null, list).findViewById(R.id.smart_credential_import_button).performClick();
        Intent job = shadowOf(app).getNextStartedService();
        while (job != null && !job.hasExtra("smart.credential.id")) job = shadowOf(app).getNextStartedService();
        assertEquals("8", job == null ? null : job.getStringExtra("smart.credential.id"));
    }

    /** The import job's success is shown once, and the list is loaded again behind it. */
    @Test
    public void importedCertificatesAreReportedAndTheListReloaded() {
        bind(0);
        SmartCredentialListActivity activity = Robolectric.buildActivity(SmartCredentialListActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.credentials_list);
        list.getAdapter().getView(1, null, list).findViewById(R.id.smart_credential_import_button).performClick();
        Intent job = shadowOf(app).getNextStartedService();
        while (job != null && !job.hasExtra("smart.credential.id")) job = shadowOf(app).getNextStartedService();
        int shown = ShadowDialog.getShownDialogs().size();

        ((ResultReceiver) job.getParcelableExtra("ResultReceiver")).send(0, new Bundle());
        idle();

        List<Dialog> dialogs = ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(1, dialogs.stream().filter(d -> d instanceof AlertDialog && activity.getString(
                R.string.entrust_import_successfully_imported_certs).equals(String.valueOf(((TextView) d.findViewById(
                android.R.id.message)).getText()))).count());
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(2, list.getAdapter().getCount());
    }

    /** An import the service fails as a smart credential import error cannot be retried: closing it ends the screen. */
    @Test
    public void failedImportClosesTheConfiguration() {
        bind(0);
        importCode = ErrorCode.ERROR_SMART_CREDENTIAL_IMPORT.getValue();
        SmartCredentialConfigActivity activity = openConfig();
        ((EditText) activity.findViewById(R.id.smart_credential_config_name_edit)).setText("Badge");
        ((EditText) activity.findViewById(R.id.smart_credential_config_id_edit)).setText("id-1");
        ((EditText) activity.findViewById(R.id.smart_credential_config_password_edit)).setText("pw");
        activity.findViewById(R.id.smart_credential_config_activate_button).performClick();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.smart_credentials_import_common_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** Update on an active credential sends the id the list handed over, which the import service validates. */
    @Test
    public void updateFromTheListSendsTheActiveCredentialsId() {
        bind(0);
        SmartCredentialListActivity list = Robolectric.buildActivity(SmartCredentialListActivity.class).setup().get();
        idle();
        ListView rows = list.findViewById(R.id.credentials_list);
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.smart_credential_update_button).performClick();
        Intent update = shadowOf(list).getNextStartedActivity();

        SmartCredentialConfigActivity activity = Robolectric.buildActivity(SmartCredentialConfigActivity.class, update).setup().get();
        idle();
        ((EditText) activity.findViewById(R.id.smart_credential_config_password_edit)).setText("pw");
        importResult = false;
        activity.findViewById(R.id.smart_credential_config_activate_button).performClick();
        idle();

        // An import the service answers false is not a success and carries no error code: the internal error is shown.
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.smart_credentials_internal_error), ((TextView) ((AlertDialog) ShadowDialog
                .getLatestDialog()).findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, saved.size());
        assertEquals("Group B", saved.get(0)[0]);
        SmartCredentialParameter parameter = (SmartCredentialParameter) saved.get(0)[1];
        assertEquals("Badge", parameter.getName());
        assertEquals("8", parameter.getCredentialId());
    }

    @Test
    public void failedListLoadShowsTheErrorAndOkCloses() {
        bind(1);
        SmartCredentialListActivity activity = Robolectric.buildActivity(SmartCredentialListActivity.class).setup().get();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importErrorExtraShowsTheExpiredCertificateMessage() {
        bind(0);
        Intent intent = new Intent(app, SmartCredentialListActivity.class)
                .putExtra("credential_import_error_extra", SmartCredentialListActivity.ImportErrorType.CERTIFICATE_EXPIRED.getError());
        SmartCredentialListActivity activity = Robolectric.buildActivity(SmartCredentialListActivity.class, intent).setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals(activity.getString(R.string.smart_credentials_import_good_sdk_error_expired_certificate_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private SmartCredentialConfigActivity openConfig() {
        Intent intent = new Intent(app, SmartCredentialConfigActivity.class).putExtra("ucp_group_name", "Group A");
        SmartCredentialConfigActivity activity = Robolectric.buildActivity(SmartCredentialConfigActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void configurationSendsTheFormAndReportsSuccess() {
        bind(0);
        SmartCredentialConfigActivity activity = openConfig();
        assertEquals("Group A", ((TextView) activity.findViewById(R.id.smart_credential_config_group_name_text)).getText().toString());
        ((EditText) activity.findViewById(R.id.smart_credential_config_name_edit)).setText("Badge");
        ((EditText) activity.findViewById(R.id.smart_credential_config_id_edit)).setText("id-1");
        ((EditText) activity.findViewById(R.id.smart_credential_config_password_edit)).setText("pw");
        activity.findViewById(R.id.smart_credential_config_activate_button).performClick();
        idle();

        assertEquals(1, saved.size());
        assertEquals("Group A", saved.get(0)[0]);
        SmartCredentialParameter parameter = (SmartCredentialParameter) saved.get(0)[1];
        assertEquals("Badge", parameter.getName());
        assertEquals("id-1", parameter.getCredentialId());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.smart_credentials_import_success),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** After a rotation the password typed again is the one sent, not the bullets the field showed. */
    @Test
    public void configurationRotatedKeepsNoBulletsInThePassword() {
        bind(0);
        Intent intent = new Intent(app, SmartCredentialConfigActivity.class).putExtra("ucp_group_name", "Group A");
        ActivityController<SmartCredentialConfigActivity> controller =
                Robolectric.buildActivity(SmartCredentialConfigActivity.class, intent).setup();
        ((EditText) controller.get().findViewById(R.id.smart_credential_config_password_edit)).setText("pw");
        controller.recreate();

        PasswordEditText password = controller.get().findViewById(R.id.smart_credential_config_password_edit);
        password.setText("pw");
        assertEquals("pw", password.getPassword().getString());
    }

    @Test
    public void configurationWithoutPasswordNameOrIdIsNotSent() {
        bind(0);
        SmartCredentialConfigActivity activity = openConfig();
        activity.findViewById(R.id.smart_credential_config_activate_button).performClick();
        idle();

        assertTrue(saved.isEmpty());
        assertEquals(activity.getString(R.string.required_field),
                ((EditText) activity.findViewById(R.id.smart_credential_config_id_edit)).getError().toString());
        assertNotNull(((EditText) activity.findViewById(R.id.smart_credential_config_name_edit)).getError());
    }

    /** An import the service refuses for its parameters shows the identity error and keeps the form open. */
    @Test
    public void refusedImportShowsTheIdentityErrorAndStays() {
        bind(0);
        importCode = ErrorCode.ERROR_INVALID_PARAMETERS.getValue();
        SmartCredentialConfigActivity activity = openConfig();
        ((EditText) activity.findViewById(R.id.smart_credential_config_name_edit)).setText("Badge");
        ((EditText) activity.findViewById(R.id.smart_credential_config_id_edit)).setText("id-1");
        ((EditText) activity.findViewById(R.id.smart_credential_config_password_edit)).setText("pw");
        activity.findViewById(R.id.smart_credential_config_activate_button).performClick();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.smart_credentials_identity_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(activity.isFinishing());
    }

    /** A scanned credential QR code, with the password typed in the dialog it opens, goes to the service to import. */
    @Test
    public void scannedQrCodeIsImportedWithTheTypedPassword() {
        bind(0);
        SmartCredentialConfigActivity activity = openConfig();
        activity.findViewById(R.id.qr_code_scan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "entrust://import?code=42"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.qr_password_edit_text)).setText("qr-pw");
        dialog.findViewById(R.id.qr_code_ok).performClick();
        idle();

        assertEquals(1, scanned.size());
        assertEquals("Group A", scanned.get(0)[0]);
        assertEquals(Uri.parse("entrust://import?code=42"), ((Intent) scanned.get(0)[1]).getData());
        assertEquals("qr-pw", scanned.get(0)[2]);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
