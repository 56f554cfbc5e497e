package vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;

import app.ContainerReset;
import app.ServiceContainer;

import com.brarovia.mdm.v1.dto.CommunicationProfiles;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import x1.XmlPayloadUtils;

/** A BSCP VPN profile on an unlicensed Android Enterprise device owner. */
@RunWith(RobolectricTestRunner.class)
public class BasicVpnManagerTest {

    private static final String BSCP = "com.garrobex.enterprise.bscp";

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void removedProfileClearsTheBscpRestrictions() throws Exception {
        activation.VpnProfileManager vpnProfiles = startAsUnlicensedDeviceOwner();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        vpnProfiles.applyVpnCommunications(bscpProfile("v-1", ""), false);
        assertEquals("blob", dpm.getApplicationRestrictions(admin, BSCP).getString("configBlob"));

        vpnProfiles.applyVpnCommunications(Collections.emptyList(), false);

        assertNull(dpm.getApplicationRestrictions(admin, BSCP).getString("configBlob"));
    }

    /** The BSCP app's routed apps: a disallowed list always keeps the UEM Client out, an allowed list never names it. */
    @Test
    public void bscpProfileKeepsTheClientOutOfTheVpnInBothAppLists() throws Exception {
        activation.VpnProfileManager vpnProfiles = startAsUnlicensedDeviceOwner();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);

        vpnProfiles.applyVpnCommunications(bscpProfile("v-1", item("disallowedAppsEnabled", "true")
                + item("disallowedApps", "com.corp.games")), false);
        assertEquals("com.corp.games,com.brarovia.mobilefusion.client",
                dpm.getApplicationRestrictions(admin, BSCP).getString("disallowedApps"));
        assertEquals("false", dpm.getApplicationRestrictions(admin, BSCP).getString("allowedAppsEnabled"));

        vpnProfiles.applyVpnCommunications(bscpProfile("v-2", item("allowedAppsEnabled", "true")
                + item("allowedApps", "com.corp.mail,com.brarovia.mobilefusion.client")), false);
        assertEquals("com.corp.mail", dpm.getApplicationRestrictions(admin, BSCP).getString("allowedApps"));
        assertEquals("false", dpm.getApplicationRestrictions(admin, BSCP).getString("disallowedAppsEnabled"));
    }

    private static String item(String id, String value) {
        return "<item><itemId>" + id + "</itemId><stringValue><value>" + value + "</value></stringValue></item>";
    }

    /** The server's BSCP VPN profile corp-vpn with its config blob and these further items. */
    private static java.util.List<com.brarovia.mdm.v1.dto.Communication> bscpProfile(String signature, String items) {
        return XmlPayloadUtils.fromXml(CommunicationProfiles.class,
                "<communicationProfiles><communication groupId=\"corp-vpn\" signature=\"" + signature + "\"><items>"
                        + item("packageId", BSCP) + item("configBlob", "blob") + items
                        + "</items></communication></communicationProfiles>").getCommunication();
    }

    /** The client as it starts on a device owner enrolled without a Knox licence, with the BSCP app installed. */
    private activation.VpnProfileManager startAsUnlicensedDeviceOwner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(admin);
        PackageInfo bscp = new PackageInfo();
        bscp.packageName = BSCP;
        shadowOf(app.getPackageManager()).installPackage(bscp);
        // BscpVpnManager writes and clears the restrictions only while the app manager's
        // isAppAllowed (on a device owner: the app is hidden) answers true.
        dpm.setApplicationHidden(admin, BSCP, true);
        DirectBootProfile directBoot = ServiceContainer.getInstance().getDb().loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setPlatformActivated(true);
        ServiceContainer.getInstance().getDb().saveProfile(directBoot);
        // The client as it starts on a device owner enrolled without a Knox licence.
        ServiceContainer.reinitialize();
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        return ServiceContainer.getInstance().createSettingsProvider();
    }
}
