package com.garrobex.ema.diagnostic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.widget.EditText;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.brarovia.mobilefusion.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticActivityTest {

    @Test
    public void displayActionListsTheDevicePolicyMethods() {
        Intent intent = new Intent("com.garrobex.enterprise.mdm.dpm.display")
                .setClass(RuntimeEnvironment.getApplication(), DiagnosticActivity.class);
        ActivityController<DiagnosticActivity> controller = Robolectric.buildActivity(DiagnosticActivity.class, intent).setup();
        DiagnosticActivity activity = controller.get();

        RecyclerView list = activity.findViewById(R.id.diagnostic_methods_recycler_view);
        assertNotNull(list.getAdapter());
        assertTrue(list.getAdapter().getItemCount() > 0);
        // The policy list is kept out of screenshots and the recents preview.
        assertTrue((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    /** A query names DevicePolicyManager calls in its extras, with their arguments, and gets each answer back under the same name. */
    @Test
    public void queryActionAnswersEachRequestedCallUnderItsName() {
        // a new process: no diagnostics instance holding an earlier test's DevicePolicyManager
        ReflectionHelpers.setStaticField(DevicePolicyDiagnostics.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        Intent intent = new Intent("com.garrobex.enterprise.mdm.dpm.query").setClass(app, DiagnosticActivity.class)
                .putExtra("isDeviceOwnerApp", app.getPackageName())
                .putExtra("isProfileOwnerApp", app.getPackageName())
                .putStringArrayListExtra("isAdminActive", new ArrayList<>(Arrays.asList(app.getPackageName(), admin.getClassName())));

        DiagnosticActivity activity = Robolectric.buildActivity(DiagnosticActivity.class, intent).create().get();

        Bundle answers = shadowOf(activity).getResultIntent().getExtras();
        assertTrue(answers.getBoolean("isDeviceOwnerApp"));
        assertFalse(answers.getBoolean("isProfileOwnerApp", true));
        assertTrue(answers.getBoolean("isAdminActive"));
        assertTrue(activity.isFinishing());
    }

    /** On the list screen the user selects every call and executes them: a dialog shows each call's answer under its name. */
    @Test
    public void executeShowsTheAnswersOfTheSelectedCalls() {
        ReflectionHelpers.setStaticField(DevicePolicyDiagnostics.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        Intent intent = new Intent("com.garrobex.enterprise.mdm.dpm.display").setClass(app, DiagnosticActivity.class);
        DiagnosticActivity activity = Robolectric.buildActivity(DiagnosticActivity.class, intent).setup().get();

        activity.findViewById(R.id.diagnostic_select_all_btn).performClick();
        activity.findViewById(R.id.diagnostic_execute_btn).performClick();

        EditText result = ShadowDialog.getLatestDialog().findViewById(R.id.diagnostic_result_text);
        String text = result.getText().toString();
        assertTrue(text, text.contains("getActiveAdmins" + System.lineSeparator() + "[" + admin + "]"));
        // a call listed only for an active admin
        assertTrue(text, text.contains("getCameraDisabled" + System.lineSeparator() + "false"));
    }

    @Test
    public void unknownActionFinishesAtOnce() {
        Intent intent = new Intent("other").setClass(RuntimeEnvironment.getApplication(), DiagnosticActivity.class);
        DiagnosticActivity activity = Robolectric.buildActivity(DiagnosticActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }
}
