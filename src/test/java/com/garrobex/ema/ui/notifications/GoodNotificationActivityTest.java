package com.garrobex.ema.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.gd.GdEventDispatcher;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.ui.good.GoodActivity;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppEvent;
import com.solmetro.gd.GDAppEventListener;
import com.solmetro.gd.GDAppEventType;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Good Dynamics notice: without a notification value it explains and OK opens the GD screen; with one it
 * waits until the next GD event (raised here through the listener GdEventDispatcher gave GDAndroid).
 */
@RunWith(RobolectricTestRunner.class)
public class GoodNotificationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void noticeOkOpensTheGoodScreen() {
        GoodNotificationActivity activity = Robolectric.buildActivity(GoodNotificationActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.good_notification_bar_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(GoodActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationValueWaitsForTheNextGdEvent() throws Exception {
        GdEventDispatcher.getInstance().register();
        Intent intent = new Intent(app, GoodNotificationActivity.class).putExtra("NOTIFICATION.VALUE", "TRUE");
        GoodNotificationActivity activity = Robolectric.buildActivity(GoodNotificationActivity.class, intent).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        Field field = GDAndroid.class.getDeclaredField("appEventListener");
        field.setAccessible(true);
        ((GDAppEventListener) field.get(GDAndroid.getInstance())).onGDEvent(new GDAppEvent(GDAppEventType.GDAppEventAuthorized));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
    }
}
