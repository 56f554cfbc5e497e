package com.garrobex.ema.ui.certificate_password;

import static start.HostLooper.idleUntil;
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
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.persistence.CertProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.uiservicecontract.CertificateWithPasswordStateDate;
import com.garrobex.ema.uiservicecontract.CertificateWithPasswordStateDate.VerificationState;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ContainerReset;
import app.ServiceContainer;
import state.ActivationState;

/**
 * The certificate password screen: a wrong password goes through the bound EMAService, whose jobs list the
 * user certificate (PKCS#12) stored on an activated work profile (CERTIFICATE_WITH_PASSWORD) and check the typed
 * password against it (verifyCertPassword). The other cases are answered by a hand-made service as EMAService
 * does: a valid password installs the key pair through DevicePolicyManager.installKeyPair (the host keeps it); and
 * its list job fails only when the credential store can't take a stored certificate at all.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificatePasswordActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Bundle> verified = new ArrayList<>();
    private int fetchCode = 0;

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    /** A user certificate with its key, as the server sends it: PKCS#12 under the password, in Base64. */
    private static String pkcs12(String password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=wifi-cert");
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L),
                name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("wifi-cert", keys.getPrivate(), password.toCharArray(), new Certificate[]{certificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** A work profile activated, whose management server sent the user certificate "wifi-cert", not installed yet. */
    private CertificatePasswordActivity openBound() throws Exception {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setPlatformActivated(true);
        directBoot.setToken("device-token");
        db.saveProfile(directBoot);
        ServiceContainer.reinitialize();
        db = ServiceContainer.getInstance().getDb();
        CertProfile certificate = new CertProfile("sig-1", DbEnum.USER_CERT);
        certificate.setProfileName("wifi-cert");
        certificate.setCertName("wifi-cert");
        certificate.setCertType("USER");
        certificate.setCertSignatureName("IDENTITY");
        certificate.setCertData(pkcs12("s3cret"));
        certificate.setInstallStatus(CertProfile.CertificateInstallStatus.NOT_INSTALLED);
        db.saveProfile(certificate);
        CertificatePasswordActivity activity = Robolectric.buildActivity(CertificatePasswordActivity.class).setup().get();
        idleUntil(() -> ((RecyclerView) activity.findViewById(R.id.certRecyclerView)).getChildCount() > 0);
        return activity;
    }

    /** The stored certificate's install status. */
    private static CertProfile.CertificateInstallStatus installStatus() {
        return ((CertProfile) ServiceContainer.getInstance().getDb().getProfiles(DbEnum.USER_CERT).get(0)).getInstallStatus();
    }

    /** Types the password into the certificate's row and presses Install. */
    private static void install(CertificatePasswordActivity activity, String password) {
        RecyclerView list = activity.findViewById(R.id.certRecyclerView);
        ((EditText) list.getChildAt(0).findViewById(R.id.cert_password_edit_text)).setText(password);
        activity.findViewById(R.id.button_verity).performClick();
    }

    private static String prompt(CertificatePasswordActivity activity) {
        return ((TextView) ((RecyclerView) activity.findViewById(R.id.certRecyclerView)).getChildAt(0)
                .findViewById(R.id.cert_password_prompt)).getText().toString();
    }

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
    public void aWrongPasswordKeepsTheScreen() throws Exception {
        CertificatePasswordActivity activity = openBound();
        String again = app.getString(R.string.enter_correct_certificate_password, "wifi-cert");
        install(activity, "wrong");
        idleUntil(() -> again.equals(prompt(activity)));
        assertFalse(activity.isFinishing());
        assertEquals(again, prompt(activity));
        assertEquals(CertProfile.CertificateInstallStatus.NOT_INSTALLED, installStatus());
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
