package app.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.WIFICommunication;
import com.garrobex.ema.uiservicecontract.profilesdata.ProfilesStateData;
import com.garrobex.emalib.util.StateKey;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import app.ServiceContainer;
import app.jobs.result.JobResult;
import state.ActivationState;

/**
 * The profiles screen shows a Wi-Fi profile's security type as the Wi-Fi profile manager maps it
 * for display.
 */
@RunWith(RobolectricTestRunner.class)
public class GetStateJobTest {

    @After
    public void tearDown() throws Exception {
        Field instance = ServiceContainer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Constructor<ServiceContainer> fresh = ServiceContainer.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        instance.set(null, fresh.newInstance());
    }

    @Test
    public void wifiProfileShowsTheDisplaySecurityType() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        LogHelper.initLogger("test");
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        profile.setToken("device-token");
        db.saveProfile(profile);
        WIFICommunication wifi = db.loadProfile("office-wifi", DbEnum.WIFI);
        wifi.setProtocolSSID("office");
        wifi.setProtocolSecurityType("personal");
        wifi.setProtocolSecurityTypePersonal("WPA");
        db.saveProfile(wifi);

        Bundle[] answer = new Bundle[1];
        Intent intent = new Intent();
        intent.putExtra("type", StateKey.PROFILES_STATE.name());
        intent.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[0] = resultData;
            }
        });

        new GetStateJob(intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }, JobPriority.HIGH).run();

        ProfilesStateData state = answer[0].getParcelable(StateKey.PROFILES_STATE.name());
        assertEquals("WPA/WPA2", state.wifis.get(0).getPassword());
    }
}
