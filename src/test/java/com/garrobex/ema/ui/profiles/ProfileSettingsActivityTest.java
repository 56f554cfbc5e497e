package com.garrobex.ema.ui.profiles;

import static start.HostLooper.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.persistence.ActiveSyncProfile;
import com.garrobex.ema.service.persistence.CertProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.GeoLocationProfile;
import com.garrobex.ema.service.persistence.GoodDynamicsProfile;
import com.garrobex.ema.service.persistence.VPNCommunication;
import com.garrobex.ema.service.persistence.WIFICommunication;
import com.garrobex.ema.ui.entrust.SmartCredentialListActivity;
import com.garrobex.ema.uiservicecontract.profilesdata.ActiveSyncData;
import com.garrobex.ema.uiservicecontract.profilesdata.Bb2afData;
import com.garrobex.ema.uiservicecontract.profilesdata.CertStatusData;
import com.garrobex.ema.uiservicecontract.profilesdata.GoodDynamicsData;
import com.garrobex.ema.uiservicecontract.profilesdata.LocationData;
import com.garrobex.ema.uiservicecontract.profilesdata.ProfilesStateData;
import com.garrobex.ema.uiservicecontract.profilesdata.ProtectionData;
import com.garrobex.ema.uiservicecontract.profilesdata.UserCredentialData;
import com.garrobex.ema.uiservicecontract.profilesdata.VpnData;
import com.garrobex.ema.uiservicecontract.profilesdata.WiFiData;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ContainerReset;
import app.ServiceContainer;
import state.ActivationState;

/**
 * The assigned profiles screen over the bound EMAService, whose job builds PROFILES_STATE from the profiles
 * stored on an activated device: one group per kind of profile, and the email profile opens its description.
 * An installed smart credential and a failed load are answered by a hand-made service (see there).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ProfilesStateData state = profiles();

    private static ProfilesStateData profiles() {
        ProfilesStateData data = new ProfilesStateData();
        data.activeSync = new ActiveSyncData();
        data.activeSync.setSyncContacts(true);
        data.activeSync.setEnabled(true);
        data.activeSync.setUsername("alice");
        data.activeSync.setServer("mail.example.test");
        WiFiData wifi = new WiFiData();
        wifi.setSsid("Corp");
        wifi.setSecurityType("Corp Wi-Fi");
        wifi.setPassword("WPA2");
        VpnData vpn = new VpnData();
        vpn.setProfileName("Corp VPN");
        vpn.setServerAddress("vpn.example.test");
        data.wifis = new ArrayList<>(Arrays.asList(wifi));
        data.vpns = new ArrayList<>(Arrays.asList(vpn));
        data.toggleValue = new Bb2afData();
        data.goodDynamics = new GoodDynamicsData();
        data.location = new LocationData();
        data.protection = new ProtectionData();
        data.certStatus = new CertStatusData();
        data.emails = new ArrayList<>();
        data.apns = new ArrayList<>();
        data.caCerts = new ArrayList<>();
        data.userCerts = new ArrayList<>();
        data.credentialCerts = new ArrayList<>();
        data.scepData = new ArrayList<>();
        data.userCredentials = new ArrayList<>();
        return data;
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    /**
     * A device activated fully managed that holds an Exchange profile (whose account is on the device), a Wi-Fi
     * and a VPN profile, as the management server's profiles store them.
     */
    private static Db activatedStore() {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setPlatformActivated(true);
        directBoot.setToken("device-token");
        db.saveProfile(directBoot);
        ServiceContainer.reinitialize();
        db = ServiceContainer.getInstance().getDb();
        Map<String, String> exchange = new HashMap<>();
        exchange.put(ActiveSyncProfile.EMAIL_KEY, "alice@corp.example");
        exchange.put("username", "alice");
        exchange.put(ActiveSyncProfile.ACCOUNT_TYPE_KEY, "0");
        db.saveProfile(new ActiveSyncProfile(0, "Exchange", "sig-1", exchange));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("alice@corp.example", "com.android.exchange"));
        Map<String, String> wifi = new HashMap<>();
        wifi.put(WIFICommunication.PROTOCOL_SSID_KEY, "Corp");
        db.saveProfile(new WIFICommunication(0, "Corp Wi-Fi", "sig-2", wifi));
        db.saveProfile(new VPNCommunication(0, "Corp VPN", "sig-3", new HashMap<>()));
        return db;
    }

    /** Opens the screen bound to EMAService, once its job has answered. */
    private static ProfileSettingsActivity openBound() throws InterruptedException {
        ProfileSettingsActivity activity = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
        idleUntil(() -> ((LinearLayout) activity.findViewById(R.id.profiles_layout)).getChildCount() > 0);
        return activity;
    }

    /**
     * The hand-made service, for the cases EMAService's job can't give here: a smart credential that the Entrust
     * SDK reports activated, and a failed load.
     */
    private ProfileSettingsActivity open(int resultCode) {
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("fetchData") && StateKey.PROFILES_STATE.getValue().equals(args[0])) {
                        Bundle reply = new Bundle();
                        reply.putParcelable(StateKey.PROFILES_STATE.name(), state);
                        reply.putString("EMAErrorDescription", "failed");
                        ((ResultReceiver) args[1]).send(resultCode, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        ProfileSettingsActivity activity = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static LinearLayout group(ProfileSettingsActivity activity, int index) {
        return (LinearLayout) ((LinearLayout) activity.findViewById(R.id.profiles_layout)).getChildAt(index);
    }

    @Test
    public void showsEmailAndNetworkGroupsAndTheEmailProfileOpensItsDescription() throws Exception {
        activatedStore();
        ProfileSettingsActivity activity = openBound();
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.profiles_layout)).getChildCount());
        LinearLayout email = group(activity, 0);
        assertEquals(activity.getString(R.string.assigned_email_profiles),
                ((TextView) email.findViewById(R.id.profiles_title)).getText().toString());
        LinearLayout network = group(activity, 1);
        assertEquals(activity.getString(R.string.assigned_networks_connections_profiles),
                ((TextView) network.findViewById(R.id.profiles_title)).getText().toString());
        assertEquals(2, ((ListView) network.findViewById(R.id.profiles_list)).getAdapter().getCount());

        ListView emailList = email.findViewById(R.id.profiles_list);
        View row = emailList.getAdapter().getView(0, null, emailList);
        // contact sync without calendar sync is an Exchange account
        assertEquals("alice | " + activity.getString(R.string.active_sync_item_description_exchange),
                ((TextView) row.findViewById(R.id.profile_item_second_message)).getText().toString());
        emailList.performItemClick(row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActiveSyncDescriptionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", next.getStringExtra("PimProfileName"));
    }

    private static boolean shown(View view, View row) {
        for (View v = view; v != row; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    @Test
    public void aRowShowsItsButtonWithAWordOnlyWhenItHasOneAndASwitchRowItsSwitch() throws Exception {
        Db db = activatedStore();
        db.saveProfile(new GoodDynamicsProfile("Work apps"));
        db.saveProfile(new GeoLocationProfile("Corp location"));
        ProfileSettingsActivity activity = openBound();

        ListView network = group(activity, 1).findViewById(R.id.profiles_list);
        View good = network.getAdapter().getView(0, null, network);
        Button configure = good.findViewById(R.id.configure_button);
        assertTrue(shown(configure, good));
        assertFalse(configure.getText().toString().isEmpty());
        View wifi = network.getAdapter().getView(1, null, network);
        assertFalse(shown(wifi.findViewById(R.id.configure_button), wifi));

        ListView location = group(activity, 2).findViewById(R.id.profiles_list);
        assertEquals(activity.getString(R.string.assigned_location_profile),
                ((TextView) group(activity, 2).findViewById(R.id.profiles_title)).getText().toString());
        View row = location.getAdapter().getView(0, null, location);
        assertTrue(shown(row.findViewById(R.id.home_assigned_switch), row));
    }

    @Test
    public void aCredentialsStatusIsReadableOnTheScreen() {
        state.userCredentials.add(new UserCredentialData("bob", "", R.string.installed, "example.org"));
        ProfileSettingsActivity activity = open(0);

        ListView certificates = group(activity, 2).findViewById(R.id.profiles_list);
        View credential = certificates.getAdapter().getView(1, null, certificates);
        TextView status = credential.findViewById(R.id.profile_item_third_message);
        assertTrue(status.getText().toString().endsWith(activity.getString(R.string.installed).toUpperCase()));
        int screen = ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
        assertTrue(ColorUtils.calculateContrast(status.getCurrentTextColor(), screen) >= 4.5);
    }

    /**
     * A credential not yet installed offers the import; the smart credential screen's outcome is shown (success, or
     * an unknown error for result 2) and the profiles are loaded again either way.
     */
    @Test
    public void smartCredentialImportOutcomeIsShownAndTheProfilesReloaded() throws Exception {
        Db db = activatedStore();
        CertProfile credential = new CertProfile("sig-4", DbEnum.CREDENTIAL_CERT);
        credential.setProfileName("Entrust credential");
        credential.setCertificateProviderType(CertProfile.CertificateProviderType.ENTRUST);
        credential.setSmartCredentialGroupName("example.org");
        credential.setSmartCredentialName("bob");
        db.saveProfile(credential);
        ProfileSettingsActivity activity = openBound();
        ListView certificates = group(activity, 2).findViewById(R.id.profiles_list);
        certificates.getAdapter().getView(0, null, certificates).findViewById(R.id.configure_button).performClick();
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SmartCredentialListActivity.class.getName(), list.getComponent().getClassName());

        int[] results = {Activity.RESULT_OK, 2};
        int[] messages = {R.string.smart_credentials_import_success, R.string.smart_credentials_import_unknown_error};
        String[] vpns = {"Second VPN", "Third VPN"};
        for (int i = 0; i < results.length; i++) {
            // a profile stored meanwhile is listed once the profiles are loaded again
            db.saveProfile(new VPNCommunication(0, vpns[i], "sig-5", new HashMap<>()));
            ListView network = group(activity, 1).findViewById(R.id.profiles_list);
            int shown = network.getAdapter().getCount();
            shadowOf(activity).receiveResult(list, results[i], null);
            idleUntil(() -> ((ListView) group(activity, 1).findViewById(R.id.profiles_list)).getAdapter().getCount() > shown);
            assertEquals(activity.getString(messages[i]), ((TextView) ShadowDialog.getLatestDialog()
                    .findViewById(android.R.id.message)).getText().toString());
            assertEquals(shown + 1, ((ListView) group(activity, 1).findViewById(R.id.profiles_list)).getAdapter().getCount());
        }
    }

    @Test
    public void failedLoadShowsTheErrorAndOkCloses() {
        ProfileSettingsActivity activity = open(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
