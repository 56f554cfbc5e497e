package com.garrobex.ema.ui;

import static start.HostLooper.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EULAProfile;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ContainerReset;
import app.ServiceContainer;

/**
 * The EULA screen's answers, saved through the bound EMAService, whose job stores EULA_ACCEPTANCE and
 * acknowledges it; the screen then returns the answer as its result.
 */
@RunWith(RobolectricTestRunner.class)
public class EULAActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    private EULAActivity open(boolean requiresDeviceManagement) {
        Intent intent = new Intent(app, EULAActivity.class)
                .putExtra("ShowEulaAcceptButtons", true)
                .putExtra("requiresDeviceManagement", requiresDeviceManagement);
        EULAActivity activity = Robolectric.buildActivity(EULAActivity.class, intent).setup().get();
        // The stored language is fetched from the bound EMAService; its job answers on the main thread.
        idleUntil(() -> !((TextView) activity.findViewById(R.id.eula_textview)).getText().toString().isEmpty());
        return activity;
    }

    /** The answer EMAService's save job stored, or null while none is stored. */
    private static Boolean savedAnswer() {
        EULAProfile eula = ServiceContainer.getInstance().getDb().findProfile(DbEnum.EULA);
        return eula == null ? null : eula.getIsAccepted();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With no language stored (-1, as GetStateJob answers), the EULA of the locale or English is shown. */
    @Test
    public void noStoredLanguageShowsTheEnglishEula() {
        EULAActivity activity = open(false);

        assertEquals("English", ((TextView) activity.findViewById(R.id.language_button_eula)).getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.eula_textview)).getText().toString().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void acceptSavesTheAcceptanceAndReturnsOk() {
        EULAActivity activity = open(false);
        activity.findViewById(R.id.accept_button_eula).performClick();
        idleUntil(activity::isFinishing);

        assertEquals(Boolean.TRUE, savedAnswer());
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
        idleUntil(activity::isFinishing);

        assertEquals(Boolean.FALSE, savedAnswer());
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
        assertNull(savedAnswer());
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
