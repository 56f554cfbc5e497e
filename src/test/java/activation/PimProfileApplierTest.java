package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.result.JobResult;

import com.brarovia.mdm.v1.dto.PIMProfiles;
import com.garrobex.ema.service.persistence.ActiveSyncProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EmailProfile;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;

import jobs.JobFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import state.ActivationState;

import x1.XmlPayloadUtils;

/**
 * The PIM profiles that activation receives: the ActiveSync one becomes a Knox Exchange account, an IMAP one is kept
 * as an email profile, and a later empty set removes both.
 */
@RunWith(RobolectricTestRunner.class)
public class PimProfileApplierTest {

    @After
    public void resetContainer() {
        new ServiceContainer() {{
            instance = new ServiceContainer() { };
        }};
    }

    private static String item(String id, String value) {
        return "<item><itemId>" + id + "</itemId><stringValue><value>" + value + "</value></stringValue></item>";
    }

    @Test
    public void activeSyncGoesToKnoxImapIsStoredAndAnEmptySetRemovesBoth() throws Exception {
        ServiceContainer container = knoxMdmClient();
        Db db = container.getDb();
        PIMProfiles profiles = XmlPayloadUtils.fromXml(PIMProfiles.class, "<pIMProfiles>"
                + "<profile groupId=\"Exchange\" signature=\"p1\"><items>" + item("email.address", "jdoe@example.com")
                + item("server", "mail.example.com") + item("username", "jdoe") + item("domain", "CORP")
                + item("ssl.enabled", "true") + "</items></profile>"
                + "<profile groupId=\"Imap\" signature=\"p2\"><items>" + item("email.type", "IMAP")
                + item("email.address", "jdoe@imap.example.com") + "</items></profile></pIMProfiles>");

        container.getPimProfileApplier().applyPimProfiles(profiles);

        assertTrue(container.getPlatformManager().getPimHelper("ab12").accountExists("jdoe@example.com"));
        assertNotNull(db.getFirstProfile(DbEnum.ACTIVE_SYNC));
        EmailProfile imap = (EmailProfile) db.findProfile("Imap", DbEnum.EMAIL);
        assertEquals("p2", imap.getSignature());

        container.getPimProfileApplier().applyPimProfiles(new PIMProfiles());

        assertFalse(container.getPlatformManager().getPimHelper("ab12").accountExists("jdoe@example.com"));
        assertNull(db.getFirstProfile(DbEnum.ACTIVE_SYNC));
        assertNull(db.findProfile("Imap", DbEnum.EMAIL));
    }

    private static long accountId(String email) {
        for (Account account : EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication())
                .getExchangeAccountPolicy().getAllEASAccounts()) {
            if (email.equals(account.emailAddress)) {
                return account.id;
            }
        }
        return -1;
    }

    /** The client as it starts on a Samsung device (Knox is there only on one) activated for Knox MDM. */
    private ServiceContainer knoxMdmClient() {
        ShadowBuild.setManufacturer("samsung");
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        DirectBootProfile directBoot = ServiceContainer.getInstance().getDb().loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("MDM_CONTROLS_KNOX");
        directBoot.setPlatformActivated(true);
        directBoot.setToken("ab-12");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        ServiceContainer.getInstance().getDb().saveProfile(directBoot);
        resetContainer();
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(RuntimeEnvironment.getApplication(), true);
        Db db = container.getDb();
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        return container;
    }

    @Test
    public void changedActiveSyncSettingsUpdateTheKnoxAccountOfADomainUserInPlace() throws Exception {
        ServiceContainer container = knoxMdmClient();
        String profile = "<profile groupId=\"Exchange\" signature=\"%s\"><items>"
                + item("email.address", "jsmith@example.com") + item("server", "mail.example.com")
                + item("username", "jsmith") + item("domain", "CORP") + item("ssl.enabled", "%s") + "</items></profile>";
        container.getPimProfileApplier().applyPimProfiles(XmlPayloadUtils.fromXml(PIMProfiles.class,
                "<pIMProfiles>" + String.format(profile, "p1", "true") + "</pIMProfiles>"));
        long added = accountId("jsmith@example.com");

        container.getPimProfileApplier().applyPimProfiles(XmlPayloadUtils.fromXml(PIMProfiles.class,
                "<pIMProfiles>" + String.format(profile, "p2", "false") + "</pIMProfiles>"));

        // Same address, server and domain login: the account is updated, not removed and added again.
        assertTrue(added != -1);
        assertEquals(added, accountId("jsmith@example.com"));
        assertEquals("p2", ((ActiveSyncProfile) container.getDb().getFirstProfile(DbEnum.ACTIVE_SYNC)).getSignature());
    }

    @Test
    public void changedActiveSyncAddressReplacesTheKnoxAccount() throws Exception {
        ServiceContainer container = knoxMdmClient();
        String profile = "<pIMProfiles><profile groupId=\"Exchange\" signature=\"%s\"><items>"
                + item("email.address", "%s") + item("server", "mail.example.com") + item("username", "jsmith")
                + "</items></profile></pIMProfiles>";
        container.getPimProfileApplier().applyPimProfiles(XmlPayloadUtils.fromXml(PIMProfiles.class,
                String.format(profile, "p1", "jsmith@example.com")));

        container.getPimProfileApplier().applyPimProfiles(XmlPayloadUtils.fromXml(PIMProfiles.class,
                String.format(profile, "p2", "john.smith@example.com")));

        assertEquals(-1, accountId("jsmith@example.com"));
        assertTrue(accountId("john.smith@example.com") != -1);
    }

    @Test
    public void knoxAddResultGivesTheActiveSyncProfileItsAccountId() throws Exception {
        ServiceContainer container = knoxMdmClient();
        applyExchangeProfile(container, "jroe");
        Intent addResult = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT".equals(sent.getAction())) {
                addResult = sent;
            }
        }
        assertNotNull("Knox sent no add result", addResult);

        // The dynamic receiver hands the result to its job.
        new JobFactory(RuntimeEnvironment.getApplication(), container).createIntentJob(addResult,
                new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult result, boolean reschedule) {
                    }
                }).run();

        ActiveSyncProfile stored = (ActiveSyncProfile) container.getDb().getFirstProfile(DbEnum.ACTIVE_SYNC);
        assertFalse(stored.isPIMAccountPending());
        assertEquals(Long.valueOf(accountId("jroe@example.com")), stored.getAccountId());
        // An add Knox reports as failed drops the profile.
        container.getPimProfileApplier().handleKnoxAddResult(1, -1, "jroe@example.com");
        assertNull(container.getDb().getFirstProfile(DbEnum.ACTIVE_SYNC));
    }

    @Test
    public void knoxDeleteResultEndsTheRemovalsWaitForIt() throws Exception {
        ServiceContainer container = knoxMdmClient();
        applyExchangeProfile(container, "jdoe2");

        container.getPimProfileApplier().applyPimProfiles(new PIMProfiles());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1, accountId("jdoe2@example.com"));
        // The removal's one-shot receiver heard Knox's delete result and is gone.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent("com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_DELETE_RESULT")).isEmpty());
    }

    /** An Exchange account removed from the device once Knox had added it is added again by the device info poll's check. */
    @Test
    public void removedExchangeAccountIsAddedAgainByTheAccountCheck() throws Exception {
        ServiceContainer container = knoxMdmClient();
        applyExchangeProfile(container, "jlee");
        container.getPimProfileApplier().handleKnoxAddResult(0, accountId("jlee@example.com"), "jlee@example.com");
        EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getExchangeAccountPolicy()
                .deleteAccount(accountId("jlee@example.com"));

        container.getPimProfileApplier().reapplyAllActiveSyncAccounts(false);

        assertTrue(accountId("jlee@example.com") != -1);
    }

    /** The server's Exchange profile for this user of mail.example.com. */
    private static void applyExchangeProfile(ServiceContainer container, String user) {
        container.getPimProfileApplier().applyPimProfiles(XmlPayloadUtils.fromXml(PIMProfiles.class, "<pIMProfiles>"
                + "<profile groupId=\"Exchange\" signature=\"p1\"><items>" + item("email.address", user + "@example.com")
                + item("server", "mail.example.com") + item("username", user) + "</items></profile></pIMProfiles>"));
    }
}
