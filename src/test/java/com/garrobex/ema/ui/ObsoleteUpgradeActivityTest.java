package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brarovia.mobilefusion.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The screen the splash screen and the obsolete-upgrade notification open tells the user to upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class ObsoleteUpgradeActivityTest {

    @Test
    public void showsTheUpgradeMessage() {
        ObsoleteUpgradeActivity activity = Robolectric.buildActivity(ObsoleteUpgradeActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView message = (TextView) content.getChildAt(0);
        assertEquals(activity.getString(R.string.obsolete_version_upgrade_notification_text), message.getText().toString());
    }
}
