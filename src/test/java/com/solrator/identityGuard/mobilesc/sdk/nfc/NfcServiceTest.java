package com.solrator.identityGuard.mobilesc.sdk.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NfcServiceTest {

    private static final byte[] SELECT_PIV = {0x00, (byte) 0xA4, 0x04, 0x00, 0x09, (byte) 0xA0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00};

    private final BlockingQueue<NfcStatus> updates = new ArrayBlockingQueue<>(4);
    private NfcServiceApi nfc;
    private HostApduServiceImpl hostApdu;

    @Before
    public void startServices() {
        LogHelper.initLogger("test");
        NfcService service = Robolectric.buildService(NfcService.class).create().get();
        nfc = (NfcServiceApi) service.onBind(null);
        NfcServiceListener listener = (status, data) -> updates.add(status);
        nfc.addListener(listener);
        nfc.addListener(listener);
        hostApdu = Robolectric.buildService(HostApduServiceImpl.class).create().get();
    }

    @Test
    public void apduFromReaderReachesServiceWhichReportsMissingCredential() throws Exception {
        nfc.setEnabled(true);

        // The answer is sent later by the worker thread, never as the return value.
        assertNull(hostApdu.processCommandApdu(SELECT_PIV, null));

        assertEquals(NfcStatus.ERROR_UNABLE_TO_LOAD_SMART_CREDENTIAL, updates.poll(5, TimeUnit.SECONDS));
        // The listener was added twice but is told once.
        assertNull(updates.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void apduIsDroppedWhileServiceIsDisabled() throws Exception {
        nfc.setEnabled(false);

        assertNull(hostApdu.processCommandApdu(SELECT_PIV, null));

        assertNull(updates.poll(300, TimeUnit.MILLISECONDS));
    }
}
