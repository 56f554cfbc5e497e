package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.uiservicecontract.EulaAcceptanceData;
import com.garrobex.ema.uiservicecontract.EulaLanguageData;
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

/**
 * The EULA screen's answers, saved through a bound service that acknowledges EULA_ACCEPTANCE as
 * EMAService does; the screen then returns the answer as its result.
 */
@RunWith(RobolectricTestRunner.class)
public class EULAActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Boolean> savedAnswers = new ArrayList<>();
    /** The stored EULA language the service answers; null: the fetch is not answered. */
    private Integer storedLanguage;

    private EULAActivity open(boolean requiresDeviceManagement) {
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("saveState") && StateKey.EULA_ACCEPTANCE.name().equals(args[0])) {
                        Bundle value = (Bundle) args[1];
                        value.setClassLoader(EulaAcceptanceData.class.getClassLoader());
                        savedAnswers.add(((EulaAcceptanceData) value.getParcelable("value")).isAccepted());
                        ((ResultReceiver) args[2]).send(0, new Bundle());
                    }
                    if (method.getName().equals("fetchData") && StateKey.EULA_LANGUAGE.getValue().equals(args[0])
                            && storedLanguage != null) {
                        Bundle result = new Bundle();
                        result.putParcelable(StateKey.EULA_LANGUAGE.name(), new EulaLanguageData(storedLanguage));
                        ((ResultReceiver) args[1]).send(0, result);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        Intent intent = new Intent(app, EULAActivity.class)
                .putExtra("ShowEulaAcceptButtons", true)
                .putExtra("requiresDeviceManagement", requiresDeviceManagement);
        EULAActivity activity = Robolectric.buildActivity(EULAActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With no language stored (-1, as GetStateJob answers), the EULA of the locale or English is shown. */
    @Test
    public void noStoredLanguageShowsTheEnglishEula() {
        storedLanguage = -1;
        EULAActivity activity = open(false);

        assertEquals("English", ((TextView) activity.findViewById(R.id.language_button_eula)).getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.eula_textview)).getText().toString().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void acceptSavesTheAcceptanceAndReturnsOk() {
        EULAActivity activity = open(false);
        activity.findViewById(R.id.accept_button_eula).performClick();
        idle();

        assertEquals(List.of(true), savedAnswers);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void declineExplainsThenSavesTheRefusal() {
        EULAActivity activity = open(false);
        activity.findViewById(R.id.not_accept_button_eula).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.not_agree_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(List.of(false), savedAnswers);
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    @Test
    public void declineDuringDeviceManagementOffersToCancelActivationInstead() {
        EULAActivity activity = open(true);
        activity.findViewById(R.id.not_accept_button_eula).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.activation_cancel_warning),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(savedAnswers.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void privacyPolicyLinkOpensThePolicy() {
        EULAActivity activity = open(false);
        activity.findViewById(R.id.privacy_policy_link).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
