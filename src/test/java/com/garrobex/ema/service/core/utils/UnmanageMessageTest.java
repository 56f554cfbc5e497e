package com.garrobex.ema.service.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The unenrollment message reaches the unmanage job inside an intent, across a parcel. */
@RunWith(RobolectricTestRunner.class)
public class UnmanageMessageTest {

    @Test
    public void messageSurvivesTheIntentParcelWithNullFields() {
        Intent intent = new Intent().putExtra("unmamage_message", new UnmanageMessage("Removed", null, "jailbroken"));
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        received.setExtrasClassLoader(UnmanageMessage.class.getClassLoader());
        parcel.recycle();

        UnmanageMessage message = received.getParcelableExtra("unmamage_message");
        assertEquals("Removed", message.getTitle());
        assertNull(message.getMessage());
        assertEquals("jailbroken", message.getDetails());
    }
}
