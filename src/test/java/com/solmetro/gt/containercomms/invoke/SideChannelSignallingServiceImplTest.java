package com.solmetro.gt.containercomms.invoke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.icc.IccProtocol;
import com.solmetro.gt.icc.IccVersion;
import com.solmetro.gt.ndkproxy.icc.ICCCoreProtocolHelpers;
import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.utils.IccAppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ICC message to another app on this device is built as a gdicc URL, sent as an intent to the
 * app's ICC activity (V1) or ICC service (V2 to V2_2), and parsed back by the receiving side.
 * Versions from V2_3 are sent through ServiceBinder, which needs the IccManager and with it the
 * native GTInit of its service thread, so they are not sent here.
 */
@RunWith(RobolectricTestRunner.class)
public class SideChannelSignallingServiceImplTest {
    private static final String PEER = "com.example.peer";

    private Application app;
    private final SideChannelSignallingServiceImpl sideChannel = new SideChannelSignallingServiceImpl();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GTBaseContext.getInstance().setContext(app);
        // The Application's own start-up (its GT MDMProvider service) is not the side channel's doing.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messageSentToAnotherAppArrivesAsAnIntentThatParsesBackToTheSameCommandAndParameters() {
        Map<String, Object> params = new HashMap<>();
        params.put("connect", true);
        params.put("enterpriseUserNumber", 42);
        params.put("clientCert", new byte[] {1, 2, 3});
        Map<String, Object> nested = new HashMap<>();
        nested.put("name", "doc");
        params.put("nested", nested);
        List<Object> list = new ArrayList<>();
        list.add("a");
        list.add(null);
        params.put("list", list);

        int result = sideChannel.sendSideChannelData(PEER, new IccAppInfo(true, PEER, null, null, null, PEER), "sc2",
                IccVersion.V1, IccCommand.CON_REQ, params);

        // Sent, but on Android 10 and later a V1 peer's activity start may be blocked: 6.
        assertEquals(6, result);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(PEER, IccActivity.class.getName()), intent.getComponent());
        assertEquals(app.getPackageName(), intent.getStringExtra(Intent.EXTRA_CC));
        assertEquals(IccCommand.CON_REQ, IccProtocol.getIntentICCCommandType(intent.getData()));

        Map<String, Object> received = IccProtocol.onReceivedIntent(intent,
                new ComponentName(PEER, IccActivity.class.getName())).annotations;
        assertEquals(params.keySet(), received.keySet());
        assertEquals(true, received.get("connect"));
        assertEquals(42, received.get("enterpriseUserNumber"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) received.get("clientCert"));
        assertEquals(nested, received.get("nested"));
        assertEquals(list, received.get("list"));
    }

    @Test
    public void aV2PeerGetsTheMessageAtItsIccServiceAndNoOtherReceiverAcceptsIt() {
        String service = PEER + ".com.solmetro.gd.service.GDIccService";
        Map<String, Object> params = new HashMap<>();
        params.put("requestId", "r-1");

        sideChannel.sendSideChannelData(PEER, new IccAppInfo(true, PEER, null, service, IccVersion.V2, PEER), "sc2",
                IccVersion.V2, IccCommand.REAUTH_RESP, params);

        assertNull(shadowOf(app).getNextStartedActivity());
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(PEER, service), intent.getComponent());
        assertEquals(params, IccProtocol.onReceivedIntent(intent, new ComponentName(PEER, service)).annotations);
        // The same intent handed to the ICC activity is not for it.
        assertNull(IccProtocol.onReceivedIntent(intent, new ComponentName(PEER, IccActivity.class.getName())));
    }

    @Test
    public void aMissingPeerActivityReportsTwoAndAnInterDeviceAddressNeedsTheWearableLibrary() {
        shadowOf(app).checkActivities(true);
        assertEquals(2, sideChannel.sendSideChannelData(PEER, new IccAppInfo(true, PEER, null, null, null, PEER),
                "sc2", IccVersion.V1, IccCommand.FRONT, new HashMap<>()));

        // No wearable support library is linked: an inter-device send is refused before anything goes out.
        assertThrows(Error.class, () -> sideChannel.sendSideChannelData("!!GDWEAR!!" + PEER,
                new IccAppInfo(true, PEER, null, null, null, PEER), "sc2", IccVersion.V2, IccCommand.CON_REQ,
                new HashMap<>()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void remoteErrorMessagesPickTheirCommandFromWhatTheyAnswer() {
        String activity = PEER + ".IccReceivingActivity";

        ICCCoreProtocolHelpers.sendRemoteActErrorMessage(sideChannel, PEER, PEER, activity, 401, "denied", true, true);
        Intent csr = shadowOf(app).getNextStartedActivity();
        ICCCoreProtocolHelpers.sendRemoteActErrorMessage(sideChannel, PEER, PEER, activity, 401, "denied", true, false);
        Intent act = shadowOf(app).getNextStartedActivity();
        ICCCoreProtocolHelpers.sendRemoteAuthErrorMessage(sideChannel, PEER, PEER, activity, 500, "bad key", false);
        Intent interDevice = shadowOf(app).getNextStartedActivity();
        ICCCoreProtocolHelpers.sendRemoteIccErrorMessage(sideChannel, PEER, PEER, activity, 503, "busy", "req-9", true);
        Intent con = shadowOf(app).getNextStartedActivity();

        assertEquals(IccCommand.CSR_RESP, IccProtocol.getIntentICCCommandType(csr.getData()));
        assertEquals(IccCommand.ACT_RESP, IccProtocol.getIntentICCCommandType(act.getData()));
        assertEquals(IccCommand.INTER_DEVICE_CON_RESP, IccProtocol.getIntentICCCommandType(interDevice.getData()));
        assertEquals(IccCommand.CON_RESP, IccProtocol.getIntentICCCommandType(con.getData()));
        assertEquals(new ComponentName(PEER, activity), csr.getComponent());

        Map<String, Object> authError = new HashMap<>();
        authError.put("code", 401);
        authError.put("message", "denied");
        authError.put("authError", true);
        assertEquals(authError, IccProtocol.onReceivedIntent(csr, null).annotations);

        Map<String, Object> iccError = new HashMap<>();
        iccError.put("code", 503);
        iccError.put("message", "busy");
        iccError.put("authError", false);
        iccError.put("requestId", "req-9");
        assertEquals(iccError, IccProtocol.onReceivedIntent(con, null).annotations);
    }
}
