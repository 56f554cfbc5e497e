package app.jobs;

import activation.PasswordTokenHandler;

import app.ServiceContainer;
import app.config.PermissionDeclinedException;
import app.credentials.CertificateInstaller;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.ActiveSyncProfile;
import com.garrobex.ema.service.persistence.ApnProfile;
import com.garrobex.ema.service.persistence.CaProfile;
import com.garrobex.ema.service.persistence.CertProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EmailProfile;
import com.garrobex.ema.service.persistence.GeoLocationProfile;
import com.garrobex.ema.service.persistence.GoodDynamicsProfile;
import com.garrobex.ema.service.persistence.Profile;
import com.garrobex.ema.service.persistence.VPNCommunication;
import com.garrobex.ema.service.persistence.WIFICommunication;
import com.garrobex.ema.service.platform.common.pim.PimManager;
import com.garrobex.ema.uiservicecontract.SmartCredentialData;
import com.garrobex.ema.uiservicecontract.profilesdata.ActiveSyncData;
import com.garrobex.ema.uiservicecontract.profilesdata.ApnData;
import com.garrobex.ema.uiservicecontract.profilesdata.Bb2afData;
import com.garrobex.ema.uiservicecontract.profilesdata.CaCertData;
import com.garrobex.ema.uiservicecontract.profilesdata.CertStatusData;
import com.garrobex.ema.uiservicecontract.profilesdata.CredentialCertData;
import com.garrobex.ema.uiservicecontract.profilesdata.EmailData;
import com.garrobex.ema.uiservicecontract.profilesdata.GoodDynamicsData;
import com.garrobex.ema.uiservicecontract.profilesdata.LocationData;
import com.garrobex.ema.uiservicecontract.profilesdata.ProfilesStateData;
import com.garrobex.ema.uiservicecontract.profilesdata.ProtectionData;
import com.garrobex.ema.uiservicecontract.profilesdata.ScepData;
import com.garrobex.ema.uiservicecontract.profilesdata.UserCertData;
import com.garrobex.ema.uiservicecontract.profilesdata.UserCredentialData;
import com.garrobex.ema.uiservicecontract.profilesdata.VpnData;
import com.garrobex.ema.uiservicecontract.profilesdata.WiFiData;
import com.garrobex.emalib.util.AccountType;
import com.garrobex.emalib.util.EmailType;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the assigned profiles screen from the stored profiles. Every section is filled, empty
 * when nothing of its kind is stored, because the screen reads each one.
 */
public class ProfilesStateBuilder {
    private final Db db;
    private final PimManager pimManager;
    private final CertificateInstaller certificateInstaller;

    public ProfilesStateBuilder(Db db, PimManager pimManager, PasswordTokenHandler authHelper,
                                CertificateInstaller certificateInstaller) {
        this.db = db;
        this.pimManager = pimManager;
        this.certificateInstaller = certificateInstaller;
    }

    public ProfilesStateData getProfilesState() {
        final ProfilesStateData state = new ProfilesStateData();
        state.activeSync = buildActiveSync();
        state.emails = buildEmails();
        state.goodDynamics = buildGoodDynamics();
        state.location = buildLocation();
        state.protection = buildProtection();
        state.toggleValue = buildBb2fa();
        state.certStatus = buildCertStatus();
        state.wifis = buildWifis();
        state.vpns = buildVpns();
        state.apns = buildApns();
        state.caCerts = new ArrayList<>();
        for (CertProfile cert : getProfiles(DbEnum.CA_CERT, CertProfile.class)) {
            final CaCertData data = new CaCertData();
            data.setAlias(getCertName(cert));
            data.setValidityDays(getInstallStatusResId(cert));
            state.caCerts.add(data);
        }
        state.userCerts = new ArrayList<>();
        for (CertProfile cert : getProfiles(DbEnum.USER_CERT, CertProfile.class)) {
            final UserCertData data = new UserCertData();
            data.setCertAlias(getCertName(cert));
            data.setCertType(getInstallStatusResId(cert));
            state.userCerts.add(data);
        }
        state.credentialCerts = new ArrayList<>();
        for (CertProfile cert : getProfiles(DbEnum.CREDENTIAL_CERT, CertProfile.class)) {
            final CredentialCertData data = new CredentialCertData();
            data.setAlias(getCertName(cert));
            data.setKeyLength(getInstallStatusResId(cert));
            state.credentialCerts.add(data);
        }
        state.scepData = new ArrayList<>();
        for (CaProfile ca : getProfiles(DbEnum.CA_PROFILE, CaProfile.class)) {
            final ScepData data = new ScepData();
            data.setScepUrl(ca.getProfileName());
            data.setChallenge(ca.getCaIdentifier());
            state.scepData.add(data);
        }
        // Smart credentials not yet active wait for the user to import them.
        state.userCredentials = new ArrayList<>();
        for (SmartCredentialData credential : certificateInstaller.getSmartCredentials()) {
            state.userCredentials.add(new UserCredentialData(credential.getCredentialName(), null,
                    credential.isActive() ? R.string.installed : R.string.waiting_for_user_response,
                    credential.getDescription()));
        }
        return state;
    }

    private ActiveSyncData buildActiveSync() {
        final ActiveSyncData data = new ActiveSyncData();
        final ActiveSyncProfile profile = db.getProfile(DbEnum.ACTIVE_SYNC);
        if (profile != null) {
            data.setSyncContacts(true);
            data.setServer(profile.getEmailAddress());
            data.setUsername(profile.getUsername());
            data.setPassword(profile.getCert());
            // Any server type other than Exchange ("0") is a Traveler server.
            data.setCalendarSync(!"0".equals(profile.getAccountType()));
            try {
                data.setEnabled(profile.getEmailAddress() != null && pimManager.accountExists(profile.getEmailAddress()));
            } catch (PermissionDeclinedException e) {
                data.setEnabled(false);
            }
        }
        return data;
    }

    private List<EmailData> buildEmails() {
        final List<EmailData> emails = new ArrayList<>();
        for (EmailProfile profile : getProfiles(DbEnum.EMAIL, EmailProfile.class)) {
            final EmailData data = new EmailData();
            // The name and the account type are what the description screen asks for.
            data.setUsername(profile.getProfileName());
            final EmailType type = profile.getEmailProfileType();
            if (type == EmailType.IMAP) {
                data.setAddress(AccountType.IMAP.name());
            } else if (type == EmailType.POP3) {
                data.setAddress(AccountType.POP3.name());
            }
            data.setPassword(profile.getEmailAddress());
            emails.add(data);
        }
        return emails;
    }

    private GoodDynamicsData buildGoodDynamics() {
        final GoodDynamicsData data = new GoodDynamicsData();
        final GoodDynamicsProfile profile = db.getProfile(DbEnum.GOOD_DYNAMICS);
        if (profile != null) {
            final GoodDynamicsProfile.ActivationStatus status = profile.getActivationState();
            data.setLocked(true);
            data.setAppId(profile.getProfileName());
            data.setEncrypted(status == GoodDynamicsProfile.ActivationStatus.SUCCESSFUL);
            data.setWiped(status == GoodDynamicsProfile.ActivationStatus.WIPED);
            data.setDebug(status == GoodDynamicsProfile.ActivationStatus.IN_PROGRESS);
        }
        return data;
    }

    private LocationData buildLocation() {
        final LocationData data = new LocationData();
        data.setState(LocationData.AcceptanceState.NON_EXIST);
        final GeoLocationProfile profile = db.getProfile(DbEnum.GEOLOCATION_PROFILE);
        if (profile != null) {
            final GeoLocationProfile.AcceptState accept = profile.isUserAccept();
            data.setTracking(true);
            data.setHighAccuracy(accept == GeoLocationProfile.AcceptState.DISABLED);
            data.setSource(profile.getProfileName());
            if (accept == GeoLocationProfile.AcceptState.UNKNOWN) {
                data.setState(LocationData.AcceptanceState.UNKNOWN);
            } else if (accept == GeoLocationProfile.AcceptState.ACCEPTED) {
                data.setState(LocationData.AcceptanceState.ACCEPTED);
            }
        }
        return data;
    }

    private ProtectionData buildProtection() {
        final ProtectionData data = new ProtectionData();
        final Profile profile = db.getProfile(DbEnum.SILENT_MODE);
        if (profile != null) {
            data.setEnabled(true);
            data.setMode(profile.getProfileName());
        }
        return data;
    }

    private Bb2afData buildBb2fa() {
        final Bb2afData data = new Bb2afData();
        final Profile profile = db.getProfile(DbEnum.BB2FA);
        if (profile != null) {
            data.setEnabled(true);
            data.setValue(profile.getProfileName());
        }
        return data;
    }

    private CertStatusData buildCertStatus() {
        final CertStatusData data = new CertStatusData();
        final Profile profile = db.getProfile(DbEnum.CERTIFICATESTATUS_PROFILE);
        if (profile != null) {
            data.setTrusted(true);
            data.setStatus(profile.getProfileName());
        }
        return data;
    }

    private List<WiFiData> buildWifis() {
        final List<WiFiData> wifis = new ArrayList<>();
        for (WIFICommunication profile : getProfiles(DbEnum.WIFI, WIFICommunication.class)) {
            final WiFiData data = new WiFiData();
            data.setSecurityType(profile.getProfileName());
            data.setPassword(ServiceContainer.getInstance().getWifiProfileManager().mapSecurityType(profile));
            data.setSsid(profile.getProtocolSSID());
            wifis.add(data);
        }
        return wifis;
    }

    private List<VpnData> buildVpns() {
        final List<VpnData> vpns = new ArrayList<>();
        for (VPNCommunication profile : getProfiles(DbEnum.VPN, VPNCommunication.class)) {
            final VpnData data = new VpnData();
            data.setProfileName(profile.getProfileName());
            vpns.add(data);
        }
        return vpns;
    }

    private List<ApnData> buildApns() {
        final List<ApnData> apns = new ArrayList<>();
        for (ApnProfile profile : getProfiles(DbEnum.APN, ApnProfile.class)) {
            final ApnData data = new ApnData();
            data.setName(profile.getProfileName());
            data.setApn(profile.getApnName());
            apns.add(data);
        }
        return apns;
    }

    private String getCertName(CertProfile cert) {
        return cert.getCertName() != null ? cert.getCertName() : cert.getProfileName();
    }

    /**
     * The screen shows the status as a string resource; a certificate not installed yet waits for
     * the user (for example for its password).
     */
    private int getInstallStatusResId(CertProfile cert) {
        return cert.getInstallStatus() == CertProfile.CertificateInstallStatus.INSTALLED
                ? R.string.installed : R.string.waiting_for_user_response;
    }

    private <T extends Profile> List<T> getProfiles(DbEnum type, Class<T> profileClass) {
        final List<T> result = new ArrayList<>();
        final List<? extends Profile> profiles = db.getProfiles(type);
        if (profiles != null) {
            for (Profile profile : profiles) {
                result.add(profileClass.cast(profile));
            }
        }
        return result;
    }
}
