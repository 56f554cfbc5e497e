package com.garrobex.attestation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.garrobex.attestation.AttestationClient;
import com.garrobex.attestation.AttestationType;
import com.garrobex.attestation.ErrorType;
import com.garrobex.attestation.playServices.AttestationPlayServicesCheck;
import com.garrobex.attestation.playServices.AttestationPlayServicesException;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AttestationClientTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachClientServesOnlyItsOwnAttestationKind() {
        AttestationClient safetyNet = new AttestationBuilderImpl().createClient(context, AttestationType.SAFETY_NET);
        AttestationClient playIntegrity = new AttestationBuilderImpl().createClient(context, AttestationType.PLAY_INTEGRITY);

        assertNull(safetyNet.attest(new byte[1], 123L));
        assertNull(playIntegrity.attest(new byte[1], "key"));
    }

    @Test
    public void failedTaskReportsConnectionErrorWithTheStatusCode() {
        List<Exception> failures = new ArrayList<>();
        new FailedTask(new byte[1], ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
                .addOnFailureListener((bytes, e) -> failures.add(e));

        AttestationPlayServicesException e = (AttestationPlayServicesException) failures.get(0);
        assertEquals(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, e.getCode());
        assertEquals("need to update play services", e.getReason());
        assertTrue(e.getMessage().startsWith(ErrorType.CONNECTION_ERROR.name()));
    }

    @Test
    public void playServicesCheckLoadsItsImplementationAndReportsUnavailable() {
        shadowOf(context.getPackageManager()).removePackage("com.google.android.gms");
        assertEquals(false, AttestationPlayServicesCheck.getInstance().isPlayServicesAvailable(context));
    }
}
