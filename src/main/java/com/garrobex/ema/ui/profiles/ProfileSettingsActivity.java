/*
 * Shows the profiles assigned to the device as grouped lists, rebuilt each time the
 * ProfilesViewModel publishes a new ProfilesStateData. onCreate wires the swipe-to-refresh gesture
 * and the view model observers. onProfilesStateChanged either rebuilds the groups through
 * populateProfiles or shows an error dialog that closes the screen, and it hides the loading
 * dialog once the view model is no longer configuring. populateProfiles clears the container and
 * appends up to five groups in a fixed order: email, network, protection, certificate, location.
 * Item clicks open detail screens, the Good configuration flow or the smart credential import,
 * whose result comes back through a launcher registered in the constructor and always triggers a
 * profile reload.
 */
package com.garrobex.ema.ui.profiles;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrobex.ema.ui.NavigationBarActivity;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.entrust.SmartCredentialListActivity;
import com.garrobex.ema.ui.good.GoodActivity;
import com.garrobex.ema.ui.notifications.LocationNotificationActivity;
import com.garrobex.ema.ui.profiles.ProfileItemsAdapter.ItemType;
import com.garrobex.ema.uiservicecontract.profilesdata.ActiveSyncData;
import com.garrobex.ema.uiservicecontract.profilesdata.ApnData;
import com.garrobex.ema.uiservicecontract.profilesdata.Bb2afData;
import com.garrobex.ema.uiservicecontract.profilesdata.CaCertData;
import com.garrobex.ema.uiservicecontract.profilesdata.CertStatusData;
import com.garrobex.ema.uiservicecontract.profilesdata.CredentialCertData;
import com.garrobex.ema.uiservicecontract.profilesdata.EmailData;
import com.garrobex.ema.uiservicecontract.profilesdata.GoodDynamicsData;
import com.garrobex.ema.uiservicecontract.profilesdata.LocationData;
import com.garrobex.ema.uiservicecontract.profilesdata.LocationData.AcceptanceState;
import com.garrobex.ema.uiservicecontract.profilesdata.ProfilesStateData;
import com.garrobex.ema.uiservicecontract.profilesdata.ProtectionData;
import com.garrobex.ema.uiservicecontract.profilesdata.ScepData;
import com.garrobex.ema.uiservicecontract.profilesdata.UserCertData;
import com.garrobex.ema.uiservicecontract.profilesdata.UserCredentialData;
import com.garrobex.ema.uiservicecontract.profilesdata.VpnData;
import com.garrobex.ema.uiservicecontract.profilesdata.WiFiData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.AccountType;
import com.brarovia.mobilefusion.client.R;

import androidx.activity.result.contract.ActivityResultContracts;

import dialogs.DialogHelper;
import dialogs.DialogOptions;

import logging.ReportLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The inflater, containerLayout, swipeRefresh and viewModel fields are only assigned in onCreate,
 * so every method that builds views or reads state must run after it.
 */
public class ProfileSettingsActivity extends NavigationBarActivity {

    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * The launcher is registered during construction because registerForActivityResult must be
     * called before the activity reaches STARTED; registering later would throw.
     */
    ActivityResultLauncher<Intent> importLauncher;
    private ProfilesViewModel viewModel;

    private LayoutInflater inflater;
    private LinearLayout containerLayout;
    private SwipeRefreshLayout swipeRefresh;

    public ProfileSettingsActivity() {
        super();
        // Each result is routed to onSmartCredentialsResult, which shows an outcome dialog and
        // reloads the profiles.
        importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onSmartCredentialsResult);
    }

    @Override
    protected DialogOptions getNavConfig() {
        // onCreate looks up profiles_layout and refresh_profiles_layout right after
        // super.onCreate, so the content configured here must contain those views.
        DialogOptions config = new DialogOptions();
        config.setMessageResId(R.layout.profile_settings);
        config.setSubtitle("profiles_help");
        config.setTitleResId(R.string.assigned_profiles_title);
        // With cancelable off, the screen cannot be dismissed by tapping outside it.
        config.setCancelable(false);
        return config;
    }

    @Override
    protected ProfilesViewModel obtainViewModel() {
        // The provider is scoped to this activity, so the same view model and its last profile
        // state outlive a configuration change, and onCreate can read that value.
        return new ViewModelProvider(this).get(ProfilesViewModel.class);
    }

    /**
     * A null result skips both branches, so only the loading-dialog check below runs. A success
     * rebuilds the lists. A failure shows a dialog whose only button closes the activity.
     */
    public void onProfilesStateChanged(AsyncResult<ProfilesStateData> profilesStateData) {
        if (profilesStateData != null) {
            if (profilesStateData.isSuccess()) {
                onProfilesLoaded(profilesStateData.getData());
            }
            else {
                showErrorDialog(profilesStateData.getErrorCode());
            }
        }

        // The loading dialog is hidden only while isConfiguring() returns false. This check also runs
        // when a null resource is delivered.
        if (!viewModel.isConfiguring()) {
            dismissProgressDialog();
        }
    }

    /**
     * Rebuilding goes straight through populateProfiles, which discards the previous views first.
     */
    private void onProfilesLoaded(ProfilesStateData data) {
        populateProfiles(data);
    }

    /**
     * The dialog cannot be cancelled, so the OK button is the only way out, and it also finishes
     * the activity through finishOnDismiss.
     */
    private void showErrorDialog(ErrorCode errorCode) {
        DialogHelper.createDefaultDialog(this)
                .setCancelable(false)
                .setMessage(errorCode.getErrorMessage(getResources()))
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> finishOnDismiss(dialog, which)).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflater is kept for createGroupLayout, which inflates one profile_group layout per
        // section.
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerLayout = findViewById(R.id.profiles_layout);
        swipeRefresh = findViewById(R.id.refresh_profiles_layout);
        // Each pull starts a refresh only when the service is connected; refreshProfiles turns the
        // spinner off itself when it cannot ask for data.
        swipeRefresh.setOnRefreshListener(() -> {
            refreshProfiles();
        });
        // The view model must be assigned before the observers are added, because
        // onProfilesStateChanged reads viewModel.isConfiguring() on every delivery.
        viewModel = obtainViewModel();

        viewModel.getProfilesState().observe(this, this::onProfilesStateChanged);
        // The busy flag drives the swipe spinner, so a refresh started by the view model also
        // shows the spinner.
        viewModel.getBusy().observe(this, (isBusy) -> {
            setRefreshing(isBusy);
        });

        // This shows the dialog when no state has arrived yet or isConfiguring() is true.
        // onProfilesStateChanged is the place that hides it.
        if (viewModel.getProfilesState().getValue() == null || viewModel.isConfiguring()) {
            // An existing state value after a configuration change is redelivered to the observer,
            // so the dialog is only needed when there is nothing to show yet or a configuration
            // step is still running.
            showLoadingDialog();
        }
    }

    private void setRefreshing(Boolean isBusy) {
        swipeRefresh.setRefreshing(isBusy);
    }

    /**
     * When the service is disconnected, no request is made and no busy update will follow, so the
     * spinner started by the gesture is stopped here.
     */
    private void refreshProfiles() {
        if (viewModel.isServiceConnected()) {
            logger.log(ReportLogger.debugLevel, getClass(), "Refreshing changed configurations only.");
            viewModel.refreshService();
        } else {
            swipeRefresh.setRefreshing(false);
            logger.log(ReportLogger.debugLevel, getClass(), "Refresh not called because cannot request data.");
        }
    }

    /**
     * Every section reads its own field of data and calls methods on it, so activeSync,
     * protection, certStatus, location, goodDynamics and toggleValue must be non-null, and the
     * list fields must be non-null lists.
     */
    private void populateProfiles(ProfilesStateData data) {
        logger.log(ReportLogger.debugLevel, getClass(), "Refresh profile list");
        // Clearing first keeps sections from piling up when the state is delivered again after a
        // refresh or a reload.
        containerLayout.removeAllViews();

        addEmailSection(data);
        addNetworkItems(data);
        addProtectionItem(data.protection);
        addCertificateItems(data);
        addLocationItems(data.location);

        // The last group in the container is measured again with the flag set to true, unlike the
        // false used for every group in createGroupLayout. No group added means nothing to
        // measure.
        if (containerLayout.getChildCount() > 0) {
            // The cast holds because containerLayout only ever receives views built by
            // createGroupLayout.
            ListView lastListView = ((LinearLayout) containerLayout.getChildAt(containerLayout.getChildCount() - 1))
                    .findViewById(R.id.profiles_list);

            DialogHelper.fitListViewHeight(lastListView, this, true, (containerLayout.getPaddingLeft() + containerLayout.getPaddingRight()));
        }
    }

    /**
     * The ActiveSync entry, if any, comes before the manual email accounts. This is the only group
     * with an item click listener, and it dispatches on the clicked row's text.
     */
    private void addEmailSection(ProfilesStateData data) {
        ArrayList<ProfileItem> allProfileItems = new ArrayList<>();
        addActiveSyncItems(allProfileItems, data.activeSync);
        addEmailItems(allProfileItems, data.emails);

        if (!allProfileItems.isEmpty()) {
            String emailGroupName = getResources().getString(R.string.assigned_email_profiles);

            //add listener to call for specific email which user clicked
            AdapterView.OnItemClickListener reactOnClickListener = (parent, view, position, id) ->
                    onEmailProfileClick(data, parent, view, position, id);
            containerLayout.addView(createGroupLayout(allProfileItems, emailGroupName, reactOnClickListener));
        }
    }

    /**
     * Only the clicked row view is used; onPimItemClick works out the account from its second-line
     * text.
     */
    private void onEmailProfileClick(ProfilesStateData data, AdapterView<?> parent, View view, int position, long id) {
        onPimItemClick(view, data);
    }

    /**
     * Items appear in the order Good, Wi-Fi, VPN, APN and bb2fa. The group has no item click
     * listener; only the Good item reacts to taps, through its own button listener.
     */
    private void addNetworkItems(ProfilesStateData data) {
        ArrayList<ProfileItem> networkProfileItems = new ArrayList<>();
        addGoodItems(networkProfileItems, data.goodDynamics);
        addWifiItems(networkProfileItems, data.wifis);
        addVpnItems(networkProfileItems, data.vpns);
        addApnItems(networkProfileItems, data.apns);
        addBb2faItems(networkProfileItems, data.toggleValue);

        if (!networkProfileItems.isEmpty()) {
            String assignedProfilesGroupName = getResources().getString(R.string.assigned_networks_connections_profiles);
            containerLayout.addView(createGroupLayout(networkProfileItems, assignedProfilesGroupName, null));
        }
    }

    /**
     * The group appears only while tracking is on, and it holds a single switch item that opens
     * the location notification screen when clicked.
     */
    private void addLocationItems(LocationData locationData) {
        if (locationData.isTracking()) {
            ArrayList<ProfileItem> locationProfileItems = new ArrayList<>();

            //load button listener
            View.OnClickListener reactOnClickListener = this::openLocationNotifications;
            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_location);

            int profileStateStringId;
            // Only UNKNOWN maps to the waiting text; every other state, ACCEPTED included, uses
            // the declined-details string. The switch's checked flag is set from whether the state
            // is ACCEPTED.
            if (locationData.getState() == AcceptanceState.UNKNOWN) {
                profileStateStringId = R.string.waiting_for_user_response;
            } else {
                profileStateStringId = R.string.location_profile_declined_details;
            }

            locationProfileItems.add(new ProfileItem(
                    iconDrawable,
                    locationData.getSource(),
                    getString(R.string.assigned_location_profile_details),
                    getString(profileStateStringId),
                    getString(R.string.location_profile_disabled_details),
                    locationData.isHighAccuracy(),
                    locationData.getState() == AcceptanceState.ACCEPTED,
                    reactOnClickListener,
                    ItemType.SWITCH_ITEM,
                    locationData.isLocked()
            ));

            String assignedProfilesGroupName = getResources().getString(R.string.assigned_location_profile);

            containerLayout.addView(createGroupLayout(locationProfileItems, assignedProfilesGroupName, null));
        }
    }

    private void openLocationNotifications(View view) {
        Intent intent = new Intent(this, LocationNotificationActivity.class);
        startActivity(intent);
    }

    /**
     * Certificate items are added in this order: user credentials, CA, user, credential, SCEP and
     * CRL. The group is skipped when all of them are empty.
     */
    private void addCertificateItems(ProfilesStateData profilesStateData) {
        ArrayList<ProfileItem> certificateProfileItems = new ArrayList<>();

        addUserCredentialItems(certificateProfileItems, profilesStateData.userCredentials);
        addCaCertItems(certificateProfileItems, profilesStateData.caCerts);
        addUserCertItems(certificateProfileItems, profilesStateData.userCerts);
        addCredentialCertItems(certificateProfileItems, profilesStateData.credentialCerts);
        addScepItems(certificateProfileItems, profilesStateData.scepData);
        addCrlItem(certificateProfileItems, profilesStateData.certStatus);

        //only create cert part if there are certs
        if (!certificateProfileItems.isEmpty()) {
            String assignedProfilesGroupName = getResources().getString(R.string.assigned_certificates_profiles);
            //add to assigned profiles group layout
            containerLayout.addView(createGroupLayout(certificateProfileItems, assignedProfilesGroupName, null));
        }
    }

    /**
     * getCredentialType returns a string resource id, which is compared with R.string.installed
     * and also resolved for the subtitle. For example, one installed credential plus one of any
     * other type makes found true, so the import message becomes visible. An empty list adds no
     * import button and hides the message.
     */
    private void addUserCredentialItems(ArrayList<ProfileItem> allProfileItems, List<UserCredentialData> credentialList) {
        TextView smartCredentialsMessage = findViewById(R.id.import_certificate_message);

        // The import button goes in front of the credential rows and exists only when there is at
        // least one credential.
        if (credentialList.size() > 0) {
            //button to trigger SmartCredential screen
            View.OnClickListener reactOnClickListener = this::onImportCertificateClick;
            allProfileItems.add(new ProfileItem(false, reactOnClickListener, getString(R.string.smart_credentials_import_cert_button), ItemType.BUTTON_ONLY_ITEM));
        }
        boolean found = false;
        for (UserCredentialData data : credentialList) {
            found |= (data.getCredentialType() != R.string.installed);

            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_certificate_user);

            String issuedTo = data.getDomain();
            if (!TextUtils.isEmpty(issuedTo)) {
                // Only the first character is upper-cased, so "corp.local" becomes "Corp.local". A
                // null or empty domain becomes an empty string.
                issuedTo = issuedTo.substring(0, 1).toUpperCase(Locale.getDefault()) + issuedTo.substring(1);
            } else {
                issuedTo = "";
            }
            // The third line joins the user certificate label with the upper-cased credential type
            // text.
            allProfileItems.add(new ProfileItem(
                    iconDrawable,
                    data.getUsername(),
                    issuedTo,
                    getString(R.string.user_certificate) + " - " + getString(data.getCredentialType()).toUpperCase(Locale.getDefault()),
                    true,
                    false,
                    ItemType.UCP_ITEM
            ));
        }

        smartCredentialsMessage.setVisibility((found) ? View.VISIBLE : View.GONE);
    }

    /**
     * The click goes through importLauncher, so the import outcome comes back to
     * onSmartCredentialsResult.
     */
    private void onImportCertificateClick(View view) {
        //create intent to open SmartCredential activity
        openSmartCredentialList();
    }

    /**
     * getKeyLength returns a string resource id; it is resolved and upper-cased before it is
     * appended to the user certificate label.
     */
    private void addCredentialCertItems(ArrayList<ProfileItem> allProfileItems, List<CredentialCertData> credentialCertList) {
        for (CredentialCertData data : credentialCertList) {
            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_certificate_user);
            String keyLength = getString(data.getKeyLength()).toUpperCase(Locale.getDefault());
            allProfileItems.add(new ProfileItem(
                    iconDrawable,
                    data.getAlias(),
                    getString(R.string.user_certificate) + " - " + keyLength,
                    false
            ));
        }
    }

    /**
     * getValidityDays is likewise a string resource id, resolved and upper-cased for the CA
     * certificate subtitle.
     */
    private void addCaCertItems(ArrayList<ProfileItem> allProfileItems, List<CaCertData> caCertList) {
        for (CaCertData data : caCertList) {
            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_certificate);
            String validity = getString(data.getValidityDays()).toUpperCase(Locale.getDefault());

            allProfileItems.add(new ProfileItem(
                    iconDrawable,
                    data.getAlias(),
                    getString(R.string.ca_certificate) + " - " + validity,
                    false
            ));
        }
    }

    /**
     * getCertType is a string resource id, shown upper-cased after the user certificate label.
     */
    private void addUserCertItems(ArrayList<ProfileItem> allProfileItems, List<UserCertData> userCertList) {
        for (UserCertData data : userCertList) {
            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_certificate_user);
            String certType = getString(data.getCertType()).toUpperCase(Locale.getDefault());
            allProfileItems.add(new ProfileItem(
                    iconDrawable,
                    data.getCertAlias(),
                    getString(R.string.user_certificate) + " - " + certType,
                    false
            ));
        }
    }

    /**
     * At most one CRL row is added, and only when isTrusted() is true. Its second line is the
     * fixed text "CRL".
     */
    private void addCrlItem(ArrayList<ProfileItem> allProfileItems, CertStatusData crlStatus) {
        if (crlStatus.isTrusted()) {
            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_certificate_crl);
            allProfileItems.add(new ProfileItem(
                    iconDrawable,
                    crlStatus.getStatus(),
                    "CRL",
                    false
            ));
        }
    }

    /**
     * Each SCEP entry shows its URL as the title and the challenge after the SCEP label.
     */
    private void addScepItems(ArrayList<ProfileItem> allProfileItems, List<ScepData> scepCertList) {
        for (ScepData data : scepCertList) {
            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_certificate_scep);
            allProfileItems.add(new ProfileItem(
                    iconDrawable,
                    data.getScepUrl(),
                    getString(R.string.scep_certificate) + " - " + data.getChallenge(),
                    false
            ));
        }
    }

    /**
     * The subtitle is built as "username | serverType", optionally followed by a second line. The
     * " | " separator is what onPimItemClick splits on, and the server type strings are what
     * getPimProfileType matches to classify the row as ACTIVE_SYNC.
     */
    private void addActiveSyncItems(ArrayList<ProfileItem> allProfileItems, ActiveSyncData activeSyncData) {
        if (activeSyncData.isSyncContacts()) {
            StringBuilder activeSyncSubtitle = new StringBuilder(activeSyncData.getUsername());
            String serverType = null;
            // Calendar sync selects the traveler description; otherwise the exchange description
            // is used.
            if (activeSyncData.isCalendarSync()) {
                serverType = getString(R.string.active_sync_item_description_traveler);
            } else {
                serverType = getString(R.string.active_sync_item_description_exchange);
            }
            activeSyncSubtitle.append(" | ").append(serverType);

            String aliasDetails = activeSyncData.getPassword();
            // A null value leaves the subtitle on one line; any non-null value is appended after a
            // CRLF.
            if (aliasDetails != null) {
                activeSyncSubtitle.append("\r\n").append(aliasDetails);
            }

            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_email);
            allProfileItems.add(new ProfileItem(iconDrawable,
                    activeSyncData.getServer(),
                    activeSyncSubtitle.toString(),
                    activeSyncData.isEnabled()));
        }
    }

    /**
     * For example, username "jdoe" and a non-empty address give "jdoe | <address>", followed by a
     * CRLF and the manual account type text. With an empty address the separator is left out.
     */
    private void addEmailItems(ArrayList<ProfileItem> allProfileItems, List<EmailData> emailList) {
        for (EmailData data : emailList) {
            StringBuilder emailSubtitle = new StringBuilder(data.getUsername());

            if (!TextUtils.isEmpty(data.getAddress())) {
                emailSubtitle.append(" | ").append(data.getAddress());
            }

            emailSubtitle.append("\r\n").append(getString(R.string.profile_account_type_manual));

            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_email);
            allProfileItems.add(new ProfileItem(iconDrawable,
                    data.getPassword(),
                    emailSubtitle.toString(),
                    true));
        }
    }

    /**
     * The bb2fa row is shown only when isEnabled() is true; its title comes from getValue().
     */
    private void addBb2faItems(ArrayList<ProfileItem> allProfileItems, Bb2afData bb2afData) {
        if (bb2afData.isEnabled()) {
            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_bb2fa2x);
            allProfileItems.add(new ProfileItem(iconDrawable,
                    bb2afData.getValue(),
                    getResources().getString(R.string.bb2fa_profile_details1),
                    false));
        }
    }

    /**
     * Each VPN row uses the profile name as title and the server address as subtitle.
     */
    private void addVpnItems(ArrayList<ProfileItem> allProfileItems, List<VpnData> vpnList) {
        for (VpnData data : vpnList) {
            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_vpn);
            allProfileItems.add(new ProfileItem(iconDrawable,
                    data.getProfileName(),
                    data.getServerAddress(),
                    false));
        }
    }

    /**
     * Each APN row shows the name as title and the APN string as subtitle.
     */
    private void addApnItems(ArrayList<ProfileItem> allProfileItems, List<ApnData> apnList) {
        for (ApnData data : apnList) {
            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_apn);
            allProfileItems.add(new ProfileItem(iconDrawable,
                    data.getName(),
                    data.getApn(),
                    false));
        }
    }

    /**
     * The Wi-Fi subtitle joins two fields with " | ".
     */
    private void addWifiItems(ArrayList<ProfileItem> allProfileItems, List<WiFiData> wifiList) {
        for (WiFiData data : wifiList) {
            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_wifi);
            allProfileItems.add(new ProfileItem(iconDrawable,
                    data.getSecurityType(),
                    data.getPassword() + " | " + data.getSsid(),
                    false));
        }
    }

    /**
     * The Good item appears only when isLocked() is true. Its status text is chosen in priority
     * order: encrypted first, then wiped, then debug, and otherwise not configured.
     */
    private void addGoodItems(ArrayList<ProfileItem> allProfileItems, GoodDynamicsData goodDynamicsData) {
        if (goodDynamicsData.isLocked()) {
            View.OnClickListener reactOnClickListener = view -> onGoodProfileClick(goodDynamicsData, view);

            String goodProfileStatus;
            if (goodDynamicsData.isEncrypted()) {
                goodProfileStatus = getResources().getString(R.string.good_profile_state_undetermined);
            } else if (goodDynamicsData.isWiped()) {
                goodProfileStatus = getResources().getString(R.string.good_profile_wiped);
            } else {
                if (goodDynamicsData.isDebug()) {
                    // This runs while the list is being built, so every rebuild repeats the
                    // activation call for as long as isDebug() stays true.
                    DialogHelper.activateGoodSdk(this, this, false);
                    goodProfileStatus = getResources().getString(R.string.good_activation_in_progress);
                } else {
                    goodProfileStatus = getResources().getString(R.string.good_profile_not_configured);
                }
            }

            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_good);
            // The two boolean arguments after the offline flag are isWiped() || isDebug() and
            // isEncrypted(); tapping the button calls onGoodProfileClick with the same data
            // object.
            allProfileItems.add(new ProfileItem(iconDrawable,
                    goodDynamicsData.getAppId(),
                    getString(R.string.assigned_good_profile_details),
                    goodProfileStatus,
                    goodDynamicsData.isAllowOffline(),
                    goodDynamicsData.isWiped() || goodDynamicsData.isDebug(),
                    goodDynamicsData.isEncrypted(), reactOnClickListener,
                    ItemType.BUTTON_ITEM));
        }
    }

    private void onGoodProfileClick(GoodDynamicsData goodDynamicsData, View view) {
        handleGoodProfile(goodDynamicsData);
    }

    /**
     * Encrypted profiles are reconfigured in place: the loading dialog shown here stays up until
     * onProfilesStateChanged sees isConfiguring() return false. All other cases open GoodActivity.
     */
    private void handleGoodProfile(GoodDynamicsData goodDynamicsData) {
        if (goodDynamicsData.isEncrypted()) {
            //request good profile refresh
            viewModel.configureGoodProfile();
            //show loading dialog
            showLoadingDialog();
        } else {
            //send to GoodActivity for configuration
            logger.log(ReportLogger.debugLevel, getClass(), "Configure Good profile using EMA client GoodActivity class");
            Intent intent = new Intent(this, GoodActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Protection gets its own one-item group, and only when isEnabled() is true.
     */
    private void addProtectionItem(ProtectionData protectionData) {
        if (protectionData.isEnabled()) {
            ArrayList<ProfileItem> protectionProfileItems = new ArrayList<>();

            Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.icon_silent_mode);
            protectionProfileItems.add(new ProfileItem(iconDrawable,
                    protectionData.getMode(),
                    getString(R.string.assigned_silent_mode_profile_details),
                    false));

            String assignedProfilesGroupName = getResources().getString(R.string.assigned_protection_profiles);
            containerLayout.addView(createGroupLayout(protectionProfileItems, assignedProfilesGroupName, null));
        }
    }

    /**
     * RESULT_OK (-1) shows the success dialog and code 2 shows the unknown-error dialog. Any other
     * code, such as RESULT_CANCELED (0), shows no dialog. The profiles are reloaded in every case,
     * so a new credential shows up in the list.
     */
    private void onSmartCredentialsResult(ActivityResult result) {
        AlertDialog.Builder dialogBuilder;
        if (result.getResultCode() == Activity.RESULT_OK) {
            dialogBuilder = DialogHelper.createDefaultDialog(this)
                    .setMessage(R.string.smart_credentials_import_success);
            dialogBuilder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dismissDialog(dialog, which)).show();
        } else if (result.getResultCode() == 2) {
            // import ended with an unknown error
            dialogBuilder = DialogHelper.createDefaultDialog(this)
                    .setMessage(R.string.smart_credentials_import_unknown_error);
            dialogBuilder.setPositiveButton(getString(R.string.ok), (dialog, which) -> cancelDialog(dialog, which)).show();
        }
        viewModel.loadProfiles();
    }

    /**
     * This handler and cancelDialog below both cancel the dialog and do nothing else.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Used by the non-cancelable error dialog, so acknowledging a load error always closes the
     * screen.
     */
    private void finishOnDismiss(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

    /**
     * The launcher must be used instead of startActivity, or the import result would not reach
     * onSmartCredentialsResult.
     */
    private void openSmartCredentialList() {
        Intent intent = new Intent(this, SmartCredentialListActivity.class);
        importLauncher.launch(intent);
    }

    /**
     * Inflating with a root and attachToRoot false lets the root generate LayoutParams without
     * attaching the view; containerLayout adds it later. If profiles_group_layout is not found,
     * the root is null, no params are produced, and the margin step is skipped.
     */
    private LinearLayout createGroupLayout(ArrayList<ProfileItem> profileItems, String headerTitle, AdapterView.OnItemClickListener reactOnClickListener) {
        //get linear layout used as profile item list container
        LinearLayout groupLayout = (LinearLayout) inflater.inflate(R.layout.profile_group, findViewById(R.id.profiles_group_layout), false);

        //modify the titles of the profiles_group_layout
        TextView profileGroupHeader = groupLayout.findViewById(R.id.profiles_title);
        ListView listView = groupLayout.findViewById(R.id.profiles_list);

        profileGroupHeader.setText(headerTitle);

        // Each group gets its own adapter over the list it was given; that list is not copied
        // here.
        listView.setAdapter(new ProfileItemsAdapter(profileItems, this));

        // The horizontal padding of the container is passed so the list height can be measured for
        // the width actually available.
        DialogHelper.fitListViewHeight(listView, this, false, (containerLayout.getPaddingLeft() + containerLayout.getPaddingRight()));

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) groupLayout.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.setMargins(0, 0, 0, 0);
            groupLayout.setLayoutParams(layoutParams);
        }

        // A null listener leaves the rows without item click handling; only the email group passes
        // one.
        listView.setOnItemClickListener(reactOnClickListener);

        return groupLayout;
    }

    /**
     * The row is classified from the text of its second line. For example, "jdoe | <type text>"
     * splits at the first " | " into the name "jdoe" and the type part " | <type text>". If there
     * is no separator, the index becomes 0, so the name is empty and the whole text is the type
     * part.
     */
    private void onPimItemClick(View view, ProfilesStateData profilesStateData) {
        //parse pim item type and call it by the type
        String pimItemDescription = ((TextView) view.findViewById(R.id.profile_item_second_message)).getText().toString();
        int colonIndex = pimItemDescription.indexOf(" | ");
        if (colonIndex < 0) {
            colonIndex = 0;
        }
        String pimItemType = pimItemDescription.substring(colonIndex);
        String pimItemName = pimItemDescription.substring(0, colonIndex);

        AccountType pimProfileType = getPimProfileType(pimItemType);
        switch (pimProfileType) {
            case IMAP:
            case POP3:
                openEmailProfileDescription(pimItemName, profilesStateData.emails);
                break;
            case ACTIVE_SYNC:
                openActiveSync(profilesStateData.activeSync);
                break;
            default:
                // Any UNKNOWN result ends here with a warning and opens nothing.
                logger.log(ReportLogger.warningLevel, ProfileSettingsActivity.class, "Invalid pim profile type: " + getPimProfileType(pimItemType));
        }
    }

    /**
     * The first match wins, and the ActiveSync descriptions are checked before POP3 and IMAP. Text
     * matching none of them stays UNKNOWN.
     */
    private AccountType getPimProfileType(String pimItemType) {
        AccountType pimProfileType = AccountType.UNKNOWN;

        if (pimItemType.contains(getString(R.string.active_sync_item_description_exchange)) ||
                pimItemType.contains(getString(R.string.active_sync_item_description_traveler))) {
            pimProfileType = AccountType.ACTIVE_SYNC;
        } else if (pimItemType.contains(getString(R.string.pim_email_type_pop3))) {
            pimProfileType = AccountType.POP3;
        } else if (pimItemType.contains(getString(R.string.pim_email_type_imap))) {
            pimProfileType = AccountType.IMAP;
        }
        return pimProfileType;
    }

    /**
     * A disabled ActiveSync account opens nothing. Otherwise the username and the ACTIVE_SYNC name
     * are passed as extras.
     */
    private void openActiveSync(ActiveSyncData activeSyncData) {
        if (activeSyncData.isEnabled()) {
            Intent intent = new Intent(this, ActiveSyncDescriptionActivity.class);
            intent.putExtra("PimProfileName", activeSyncData.getUsername());
            intent.putExtra("PimProfileType", AccountType.ACTIVE_SYNC.toString());
            startActivity(intent);
        }
    }

    /**
     * Only the first account whose username equals the parsed name is opened; its address is sent
     * under the PimProfileType key. If no username matches, nothing opens.
     */
    private void openEmailProfileDescription(String pimEmailProfileName, List<EmailData> emails) {
        for (EmailData data : emails) {
            if (pimEmailProfileName.equals(data.getUsername())) {
                Intent intent = new Intent(this, ActiveSyncDescriptionActivity.class);
                intent.putExtra("PimProfileName", data.getUsername());
                intent.putExtra("PimProfileType", data.getAddress());
                startActivity(intent);
                break;
            }
        }
    }
}
