package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ServiceContainer;

import com.brarovia.mdm.v1.dto.PIMProfiles;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EmailProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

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
        // Knox is there only on a Samsung device.
        ShadowBuild.setManufacturer("samsung");
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        DirectBootProfile directBoot = ServiceContainer.getInstance().getDb().loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("MDM_CONTROLS_KNOX");
        directBoot.setPlatformActivated(true);
        directBoot.setToken("ab-12");
        ServiceContainer.getInstance().getDb().saveProfile(directBoot);
        // The client as it starts on a device activated for Knox MDM.
        resetContainer();
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(RuntimeEnvironment.getApplication(), true);
        Db db = container.getDb();
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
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
}
