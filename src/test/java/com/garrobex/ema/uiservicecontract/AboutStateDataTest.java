package com.garrobex.ema.uiservicecontract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The About screen's data crosses from the service in a parcel: every field reads back where it was written. */
@RunWith(RobolectricTestRunner.class)
public class AboutStateDataTest {

    @Test
    public void parcelKeepsFieldOrder() {
        AboutStateData data = new AboutStateData();
        data.setVersion("1.2.3");
        data.setContactEmail("4.5.6");
        data.setSessionTimeout(15);
        data.setUserInfo("alice");
        data.setServerUrl("https://uem.example.test");
        data.setDeactivateMessage("Deactivate this device?");
        data.setActivated(true);
        data.setLoggingStatusResId(42);

        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AboutStateData read = AboutStateData.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("1.2.3", read.getVersion());
        assertEquals("4.5.6", read.getContactEmail());
        assertEquals(15, read.getSessionTimeout());
        assertEquals("alice", read.getUserInfo());
        assertEquals("https://uem.example.test", read.getServerUrl());
        assertEquals("Deactivate this device?", read.getDeactivateMessage());
        assertTrue(read.isActivated());
        assertEquals(42, read.getLoggingStatusResId());
    }
}
