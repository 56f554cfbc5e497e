package com.garrobex.ema.diagnostic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.brarovia.mobilefusion.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

    @Test
    public void unknownActionFinishesAtOnce() {
        Intent intent = new Intent("other").setClass(RuntimeEnvironment.getApplication(), DiagnosticActivity.class);
        DiagnosticActivity activity = Robolectric.buildActivity(DiagnosticActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }
}
