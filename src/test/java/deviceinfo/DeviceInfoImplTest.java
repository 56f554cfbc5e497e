package deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.device.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoImplTest {
    private Context context;
    private DeviceInfoImpl deviceInfo;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        deviceInfo = new DeviceInfoImpl(context);
    }

    private void setActiveNetwork(int type) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private void setDataSaver(int status) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setRestrictBackgroundStatus(status);
    }

    @Test
    public void dataSaverDecidesAccessOnlyOnMeteredNetwork() {
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        setDataSaver(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertEquals(DeviceInfo.NetworkAccess.NETWORK_ACCESS_RESTRICTED, deviceInfo.getNetworkAccess());
        setDataSaver(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);
        assertEquals(DeviceInfo.NetworkAccess.NETWORK_ACCESS_WHITELISTED, deviceInfo.getNetworkAccess());
        setDataSaver(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        assertEquals(DeviceInfo.NetworkAccess.NETWORK_ACCESS_ALLOWED, deviceInfo.getNetworkAccess());

        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        setDataSaver(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertEquals(DeviceInfo.NetworkAccess.NETWORK_ACCESS_UNCONTROLLED, deviceInfo.getNetworkAccess());
    }

    @Test
    public void subscriptionInfoSplitsCountryCodeFromSimOperator() throws Exception {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator("310260");
        shadowOf(telephony).setSubscriberId("310260000000001");

        DeviceInfo.SubscriptionInfo2 info = deviceInfo.getSubscriptionInfo();
        assertEquals("310", info.mobileCountryCode);
        assertEquals("310260000000001", info.imsi);
    }

    @Test
    public void subscriptionInfoWithPhoneStatePermissionKeepsOperatorWhenIdentifiersAreWithheld() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setReadPhoneStatePermission(false);
        shadowOf(telephony).setSimOperator("310260");

        DeviceInfo.SubscriptionInfo2 info = deviceInfo.getSubscriptionInfo();
        assertEquals("310", info.mobileCountryCode);
        assertNull(info.imei);
    }
}
