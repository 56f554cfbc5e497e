package com.garrobex.ema.service.platform.knox.pim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garrobex.ema.service.platform.common.pim.PimException;
import com.garrobex.ema.service.platform.common.pim.PimSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KnoxPimManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    // Device-wide Knox policy (container id -1), no certificate store needed without a client certificate.
    private final KnoxPimManager manager = new KnoxPimManager(context, -1, null, null);

    private static PimSettings exchange(String accountType, String email) {
        return new PimSettings(accountType, email, "mail.example.com", "jdoe", "CORP", "true", "false",
                "secret", null, "0", true, false, null, null, false, false);
    }

    @Test
    public void exchangeAccountIsAddedAndRemovedThroughKnox() throws Exception {
        PimSettings settings = exchange("0", "jdoe@example.com");

        manager.addAccount(settings, Collections.emptyMap(), false);
        assertTrue(manager.accountExists("JDOE@example.com"));
        com.samsung.android.knox.accounts.Account[] accounts = com.samsung.android.knox.EnterpriseDeviceManager.getInstance(context).getExchangeAccountPolicy().getAllEASAccounts();
        assertEquals("CORP\\jdoe", accounts[accounts.length - 1].hostAuthRecv.login);

        manager.removeAccount(settings, null);
        assertFalse(manager.accountExists("jdoe@example.com"));
    }

    @Test
    public void aProfileWithAChangedLoginReplacesTheAccount() throws Exception {
        manager.addAccount(exchange("0", "jane@example.com"), Collections.emptyMap(), false);

        manager.addAccount(new PimSettings("0", "jane@example.com", "mail.example.com", "jane", "CORP", "true", "false",
                "secret", null, "0", true, false, null, null, false, false), Collections.emptyMap(), false);

        com.samsung.android.knox.accounts.Account[] accounts = com.samsung.android.knox.EnterpriseDeviceManager.getInstance(context).getExchangeAccountPolicy().getAllEASAccounts();
        assertEquals("CORP\\jane", accounts[accounts.length - 1].hostAuthRecv.login);
        assertEquals(1, Arrays.stream(accounts).filter(a -> "jane@example.com".equals(a.emailAddress)).count());
    }

    @Test
    public void onlyTheExchangeAccountTypeIsApplied() throws Exception {
        manager.addAccount(exchange("1", "other@example.com"), Collections.emptyMap(), false);

        assertFalse(manager.accountExists("other@example.com"));
        assertFalse(manager.accountExists(null));
    }

    @Test
    public void missingExchangeDeviceIdIsAnError() {
        assertThrows(PimException.class, manager::getDeviceId);
    }
}
