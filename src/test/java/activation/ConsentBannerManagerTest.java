package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.ServiceContainer;

import com.brarovia.mdm.v1.dto.ConsentBannerProfiles;
import com.garrobex.ema.service.persistence.ConsentBannerProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.lockscreen.BootBanner;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import x1.XmlPayloadUtils;

/** The consent banner profiles that activation applies reach the Knox boot banner in the device's locale. */
@RunWith(RobolectricTestRunner.class)
public class ConsentBannerManagerTest {

    private static final String PROFILES = "<consentBannerProfiles><consentBannerProfile><messages>"
            + "<l10NMessage locale=\"fr_FR\">Usage professionnel</l10NMessage>"
            + "<l10NMessage locale=\"en_US\" defaultLocale=\"true\">Corporate use only</l10NMessage>"
            + "</messages></consentBannerProfile></consentBannerProfiles>";

    @After
    public void resetContainer() {
        new ServiceContainer() {{
            instance = new ServiceContainer() { };
        }};
    }

    /** What the Knox boot banner holds for the text (the stand-in keeps it in memory with no getter). */
    private static Object bannerState(String text) throws Exception {
        BootBanner banner = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getBootBanner();
        Field values = BootBanner.class.getDeclaredField("values");
        values.setAccessible(true);
        return ((Map<?, ?>) values.get(banner)).get("RebootBanner:" + text);
    }

    private static Db dbManagedAs(String managementType) {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType(managementType);
        db.saveProfile(directBoot);
        return db;
    }

    @Test
    public void knoxManagedDeviceShowsTheLocaleMessageAfterRebootAndOtherModesSkipIt() throws Exception {
        Db db = dbManagedAs("AFW_WORK_SPACE_ONLY");
        ServiceContainer.getInstance().getConsentBannerManager().updateConsentBanner(
                XmlPayloadUtils.fromXml(ConsentBannerProfiles.class, PROFILES));
        assertNull(bannerState("Corporate use only"));
        assertNull(db.findProfile(DbEnum.CONSENT_BANNER));
        resetContainer();

        db = dbManagedAs("MDM_CONTROLS_KNOX");
        ServiceContainer.getInstance().getConsentBannerManager().updateConsentBanner(
                XmlPayloadUtils.fromXml(ConsentBannerProfiles.class, PROFILES));

        assertEquals(Boolean.TRUE, bannerState("Corporate use only"));
        ConsentBannerProfile stored = (ConsentBannerProfile) db.findProfile(DbEnum.CONSENT_BANNER);
        assertEquals("Usage professionnel", stored.getBannerMessage("fr_fr"));
        assertEquals("en_us", stored.getLocaleInUse());
        assertEquals("en_us", stored.getDefaultLocale());
    }

    /** Profiles without any message (the banner unchecked on the server) turn the banner off for the next reboot. */
    @Test
    public void bannerTheServerNoLongerSetsIsTurnedOff() throws Exception {
        Db db = dbManagedAs("MDM_CONTROLS_KNOX");

        ServiceContainer.getInstance().getConsentBannerManager().updateConsentBanner(
                XmlPayloadUtils.fromXml(ConsentBannerProfiles.class, "<consentBannerProfiles/>"));

        assertEquals(Boolean.FALSE, bannerState(""));
        assertNull(db.findProfile(DbEnum.CONSENT_BANNER));
    }

    /** A banner with neither a message in the device's locale nor a default one is applied once the system switches to its locale. */
    @Test
    public void bannerWithoutALocaleInUseIsAppliedWhenTheSystemSwitchesToItsLocale() throws Exception {
        dbManagedAs("MDM_CONTROLS_KNOX");
        ServiceContainer.getInstance().getConsentBannerManager().updateConsentBanner(XmlPayloadUtils.fromXml(
                ConsentBannerProfiles.class, "<consentBannerProfiles><consentBannerProfile><messages>"
                        + "<l10NMessage locale=\"fr_FR\">Usage interne seulement</l10NMessage></messages></consentBannerProfile></consentBannerProfiles>"));

        RuntimeEnvironment.setQualifiers("fr-rFR");
        ServiceContainer.getInstance().getConsentBannerManager().onLocaleChanged();

        assertEquals(Boolean.TRUE, bannerState("Usage interne seulement"));
    }

    /** The system switching to French moves the stored banner to its French message (the locale change job's step). */
    @Test
    public void localeChangeAppliesTheMessageOfTheNewLocale() throws Exception {
        Db db = dbManagedAs("MDM_CONTROLS_KNOX");
        ServiceContainer.getInstance().getConsentBannerManager().updateConsentBanner(
                XmlPayloadUtils.fromXml(ConsentBannerProfiles.class, PROFILES));
        assertNull(bannerState("Usage professionnel"));

        RuntimeEnvironment.setQualifiers("fr-rFR");
        ServiceContainer.getInstance().getConsentBannerManager().onLocaleChanged();

        assertEquals(Boolean.TRUE, bannerState("Usage professionnel"));
        assertEquals("fr_fr", ((ConsentBannerProfile) db.findProfile(DbEnum.CONSENT_BANNER)).getLocaleInUse());
    }
}
