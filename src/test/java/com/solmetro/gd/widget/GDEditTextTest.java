package com.solmetro.gd.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/**
 * Cut, copy and paste of a GD text field run through its DLP helper. Before the GD runtime
 * authorizes the application there is no GD policy, so the system clipboard is used.
 */
@RunWith(RobolectricTestRunner.class)
public class GDEditTextTest {

    @Test
    public void copyAndPasteGoThroughTheHelperAndObeyDisabledActions() {
        ShadowBuild.setTags("release-keys");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = activity;
        GDEditText field = new GDEditText(context);
        activity.setContentView(field);
        field.setText("hello world");
        field.setSelection(0, 5);

        assertTrue(field.onTextContextMenuItem(android.R.id.copy));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        field.setSelection(6, 11);
        field.setEditActionEnabled(EditAction.PASTE, false);
        assertFalse(field.onTextContextMenuItem(android.R.id.paste));

        field.setEditActionEnabled(EditAction.PASTE, true);
        assertTrue(field.onTextContextMenuItem(android.R.id.paste));
        ShadowLooper.idleMainLooper();
        assertEquals("hello hello", field.getText().toString());

        field.setSelection(0, 6);
        assertTrue(field.onTextContextMenuItem(android.R.id.cut));
        assertEquals("hello", field.getText().toString());
        assertFalse("other menu items are refused", field.onTextContextMenuItem(android.R.id.undo));
    }

    @Test
    public void onACustomRomEveryDlpActionIsBlocked() {
        ShadowBuild.setTags("test-keys");
        GDEditText field = new GDEditText(RuntimeEnvironment.getApplication());
        field.setText("secret");
        field.setSelection(0, 6);

        assertFalse(field.onTextContextMenuItem(android.R.id.copy));
        assertFalse(field.onTextContextMenuItem(android.R.id.selectAll));
        assertTrue("a long click starts no selection", field.performLongClick());
    }
}
