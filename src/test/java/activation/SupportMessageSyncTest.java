package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import app.ContainerReset;
import app.ServiceContainer;

import com.brarovia.mdm.v1.dto.L10NMessage;
import com.brarovia.mdm.v1.dto.TenantOrganizationInfo;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.L10NMessageParcelable;
import com.garrobex.ema.service.persistence.OrganizationInfoProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import state.ActivationState;

import x1.XmlPayloadUtils;

/**
 * The support messages the server configures, as SetAdminSupportMessagesJob hands them to the container's
 * SupportMessageSync: kept in the organization info and set on the platform in the device's locale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class SupportMessageSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(context,
            "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        ServiceContainer.getInstance().initialize(context, true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("USER_PRIVACY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
    }

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    private static L10NMessageParcelable message(String locale, String value, boolean isDefault) {
        L10NMessage message = new L10NMessage();
        message.setLocale(locale);
        message.setValue(value);
        message.setDefaultLocale(isDefault);
        return new L10NMessageParcelable(message);
    }

    @Test
    public void messagesAreKeptAndTheDeviceLocaleOnesSetOnThePlatform() {
        HashMap<String, List<L10NMessageParcelable>> messages = new HashMap<>();
        messages.put("LONG", new ArrayList<>(Arrays.asList(message("en_US", "Call IT", true),
                message("fr_FR", "Appelez l'informatique", false))));
        messages.put("SHORT", new ArrayList<>(Arrays.asList(message("en_US", "Blocked by IT", true))));

        ServiceContainer.getInstance().getSupportMessageSync().storeSupportMessages(messages);

        assertEquals("Appelez l'informatique", dpm.getLongSupportMessage(admin).toString());
        // No French short message: the default locale's one.
        assertEquals("Blocked by IT", dpm.getShortSupportMessage(admin).toString());
        OrganizationInfoProfile stored = ServiceContainer.getInstance().getDb().getProfile(DbEnum.ORGANIZATION_INFO);
        assertEquals("fr_fr", stored.getLocaleInUse("LONG"));
        assertEquals("en_us", stored.getDefaultLocale("SHORT"));
    }

    @Test
    public void aLocaleWithoutAnyMessageClearsTheDisclaimer() {
        HashMap<String, List<L10NMessageParcelable>> messages = new HashMap<>();
        messages.put("LONG", new ArrayList<>(Arrays.asList(message("fr_FR", "Appelez l'informatique", false))));
        ServiceContainer.getInstance().getSupportMessageSync().storeSupportMessages(messages);

        // No German message and no default locale: the locale change clears the locale in use and the disclaimer.
        RuntimeEnvironment.setQualifiers("de-rDE");
        ServiceContainer.getInstance().getSupportMessageSync().refreshSupportMessages();

        assertNull(dpm.getLongSupportMessage(admin));

        // Back in French, with no locale in use, the French message is set again.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        ServiceContainer.getInstance().getSupportMessageSync().refreshSupportMessages();
        assertEquals("Appelez l'informatique", dpm.getLongSupportMessage(admin).toString());
    }

    @Test
    public void aLocaleWithoutItsOwnMessagesFallsBackToTheDefaultLocaleOnes() {
        HashMap<String, List<L10NMessageParcelable>> messages = new HashMap<>();
        messages.put("LONG", new ArrayList<>(Arrays.asList(message("en_US", "Call IT", true),
                message("fr_FR", "Appelez l'informatique", false))));
        messages.put("SHORT", new ArrayList<>(Arrays.asList(message("en_US", "Blocked by IT", true),
                message("fr_FR", "Bloque par l'informatique", false))));
        ServiceContainer.getInstance().getSupportMessageSync().storeSupportMessages(messages);

        RuntimeEnvironment.setQualifiers("de-rDE");
        ServiceContainer.getInstance().getSupportMessageSync().refreshSupportMessages();

        assertEquals("Call IT", dpm.getLongSupportMessage(admin).toString());
        assertEquals("Blocked by IT", dpm.getShortSupportMessage(admin).toString());
    }

    @Test
    public void organizationInfoWithAnotherKindOfPropertyStillSetsItsDisclaimer() throws Exception {
        TenantOrganizationInfo info = XmlPayloadUtils.fromXml(TenantOrganizationInfo.class, "<tenantOrganizationInfo"
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><tenantInfo xsi:type=\"TenantOrganizationDetailsExtended\">"
                + "<organizationName>Acme</organizationName><properties><item><itemId>android.notice.help.desk</itemId>"
                + "<stringValue><value>IT desk</value></stringValue></item><item><itemId>android.notice.admin.support.disclaimer</itemId>"
                + "<l10nMessagesValue><value><l10nMessage locale=\"fr_FR\" defaultLocale=\"true\">Appelez l'informatique</l10nMessage>"
                + "</value></l10nMessagesValue></item></properties></tenantInfo></tenantOrganizationInfo>");

        ServiceContainer.getInstance().getSupportMessageSync().applyTenantOrganizationInfo(info);

        assertEquals("Appelez l'informatique", dpm.getLongSupportMessage(admin).toString());
        OrganizationInfoProfile stored = ServiceContainer.getInstance().getDb().getProfile(DbEnum.ORGANIZATION_INFO);
        assertEquals("Acme", stored.getOrganizationName());
    }

    @Test
    public void organizationInfoFromTheServerSetsItsDisclaimer() throws Exception {
        // The item values of the extended details' properties are message lists (the first commit casts each).
        TenantOrganizationInfo info = XmlPayloadUtils.fromXml(TenantOrganizationInfo.class, "<tenantOrganizationInfo"
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><tenantInfo xsi:type=\"TenantOrganizationDetailsExtended\">"
                + "<organizationName>Acme</organizationName><properties><item><itemId>android.notice.admin.support.disclaimer</itemId>"
                + "<l10nMessagesValue><value><l10nMessage locale=\"fr_FR\" defaultLocale=\"true\">Appelez l'informatique</l10nMessage>"
                + "</value></l10nMessagesValue></item><item><itemId>android.notice.disabled.feature</itemId><l10nMessagesValue><value>"
                + "<l10nMessage locale=\"fr_FR\" defaultLocale=\"true\">Bloque par l'informatique</l10nMessage>"
                + "</value></l10nMessagesValue></item></properties></tenantInfo></tenantOrganizationInfo>");

        ServiceContainer.getInstance().getSupportMessageSync().applyTenantOrganizationInfo(info);

        assertEquals("Appelez l'informatique", dpm.getLongSupportMessage(admin).toString());
        assertEquals("Bloque par l'informatique", dpm.getShortSupportMessage(admin).toString());
        OrganizationInfoProfile stored = ServiceContainer.getInstance().getDb().getProfile(DbEnum.ORGANIZATION_INFO);
        assertEquals("Acme", stored.getOrganizationName());
    }
}
