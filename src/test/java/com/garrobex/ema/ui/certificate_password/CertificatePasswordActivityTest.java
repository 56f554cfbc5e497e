package com.garrobex.ema.ui.certificate_password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.uiservicecontract.CertificateWithPasswordStateDate;
import com.garrobex.ema.uiservicecontract.CertificateWithPasswordStateDate.VerificationState;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The certificate password screen over a bound service that answers CERTIFICATE_WITH_PASSWORD and
 * verifyCertPassword as EMAService does: Install sends the passwords and closes once all are valid.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificatePasswordActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Bundle> verified = new ArrayList<>();
    private int fetchCode = 0;

    private CertificatePasswordActivity open(VerificationState verdict) {
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    Bundle reply = new Bundle();
                    ArrayList<CertificateWithPasswordStateDate> certificates = new ArrayList<>();
                    certificates.add(new CertificateWithPasswordStateDate("wifi-cert"));
                    if (method.getName().equals("fetchData") && StateKey.CERTIFICATE_WITH_PASSWORD.getValue().equals(args[0])) {
                        reply.putParcelableArrayList(StateKey.CERTIFICATE_WITH_PASSWORD.name(), certificates);
                        ((ResultReceiver) args[1]).send(fetchCode, reply);
                    } else if (method.getName().equals("verifyCertPassword")) {
                        verified.add((Bundle) args[0]);
                        certificates.get(0).setVerificationState(verdict);
                        reply.putParcelableArrayList(StateKey.CERTIFICATE_WITH_PASSWORD.name(), certificates);
                        ((ResultReceiver) args[1]).send(0, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        CertificatePasswordActivity activity = Robolectric.buildActivity(CertificatePasswordActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheCertificatesAndInstallClosesWhenAllPasswordsAreValid() {
        CertificatePasswordActivity activity = open(VerificationState.VALID);
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.certRecyclerView)).getAdapter().getItemCount());

        activity.findViewById(R.id.button_verity).performClick();
        idle();
        assertEquals(1, verified.size());
        ArrayList<CertificateWithPasswordStateDate> sent = verified.get(0)
                .getParcelableArrayList(StateKey.CERTIFICATE_WITH_PASSWORD.name(), CertificateWithPasswordStateDate.class);
        assertEquals("", sent.get(0).getPassword().getString());
        assertEquals(app.getString(R.string.installed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedLoadShowsTheError() {
        fetchCode = ErrorCode.ERROR_INTERNAL.getValue();
        open(VerificationState.VALID);
        assertEquals(app.getString(R.string.ERROR_1001_UNKNOWN),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aWrongPasswordKeepsTheScreen() {
        CertificatePasswordActivity activity = open(VerificationState.ERROR);
        activity.findViewById(R.id.button_verity).performClick();
        idle();
        assertEquals(1, verified.size());
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.enter_correct_certificate_password, "wifi-cert"), ((TextView) ((RecyclerView)
                activity.findViewById(R.id.certRecyclerView)).getChildAt(0).findViewById(R.id.cert_password_prompt)).getText().toString());
    }

    @Test
    public void theRowNamesTheCertificateAndTheTypedPasswordIsSent() {
        CertificatePasswordActivity activity = open(VerificationState.VALID);
        RecyclerView list = activity.findViewById(R.id.certRecyclerView);
        assertEquals(1, list.getChildCount());
        assertEquals(app.getString(R.string.enter_certificate_password, "wifi-cert"),
                ((TextView) list.getChildAt(0).findViewById(R.id.cert_password_prompt)).getText().toString());

        ((EditText) list.getChildAt(0).findViewById(R.id.cert_password_edit_text)).setText("s3cret");
        activity.findViewById(R.id.button_verity).performClick();
        idle();
        ArrayList<CertificateWithPasswordStateDate> sent = verified.get(0)
                .getParcelableArrayList(StateKey.CERTIFICATE_WITH_PASSWORD.name(), CertificateWithPasswordStateDate.class);
        assertEquals("s3cret", sent.get(0).getPassword().getString());
    }
}
