/*
 * Maps each kind of stored profile record to a fixed type string and builds the matching Profile
 * subclass for a record of that kind. A stored string is turned back into a constant by
 * valueOfProfileType, which scans the constants and tests each with isProfileType. The same string
 * is the only thing writeToParcel writes and CREATOR reads, so a constant crosses a Parcel as its
 * string, not as its ordinal. Two createProfile overloads switch on the constant: one builds a
 * profile from id, info, data and an identity map, the other from data alone, and both return null
 * for a constant without a case.
 */
package com.garrobex.ema.service.persistence;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * Define a common enum for DB records profiles. 
 *
 */
public enum DbEnum implements Parcelable {
	/**
	 * The argument of each constant is the stored type string, matched exactly and
	 * case-sensitively by valueOfProfileType and the parcel reader. Changing a string stops
	 * records and parcels written with the old one from resolving. Names and strings differ for
	 * several constants, for example IT_POLICY stores "MISABEX" and COMMANDS stores
	 * "COMMANDS_DATA". Strings should stay unique, since lookup returns the first match in
	 * declaration order.
	 */
	ACTIVE_SYNC("ACTIVESYNC"),
	WIFI("WIFI"),
	VPN("VPN"),
	CA_CERT("CACERT"),
	USER_CERT("USRCERT"),
	CREDENTIAL_CERT("CREDCERT"),
	CA_PROFILE("CA_PROFILE"), 
	CERTIFICATESTATUS_PROFILE("CERTIFICATESTATUS_PROFILE"),
	CERTIFICATE_USAGE_PROFILE("CERTIFICATE_USAGE_PROFILE"),
	IT_POLICY("MISABEX"),
	APN("APN"),
	APP("APP"),
	APP_FEEDBACK_PROFILE("APP_FEEDBACK"),
	APP_HANDLER("APP_HANDLER"),
	MISC_DATA("MISC"),
	MACONFIG_DATA("MACONFIG"),
	ENROL_DATA("ENROL"),
	PROXY_DATA("PROXY"),
	EULA("EULA"),
	DEVICE_BREACH ("BREACH"),
	ORGANIZATION_INFO ("ORGANIZATIONINFO"),
	SERVER_CAPABILITIES("SERVERCAPABILITES"),
	PROXY_DATA_REENROL("PROXY_REENROL"),
	POLICY_MODIFIER_PROFILE("POLICY_MODIFIER_PROFILE"),
	MISC_DATA_REENROL("MISC_REENROL"),
	ENROL_DATA_REENROL("ENROL_REENROL"),
	PROXY_DATA_DESTINATION("PROXY_DESTINATION"),
	ENROL_DATA_DESTINATION("ENROL_DESTINATION"),
	MISC_DATA_DESTINATION("MISC_DESTINATION"),
	KIOSK_MODE("KIOSK_MODE"),
	EMAIL("EMAIL"),
	PROXY_PROFILE("PROXYPROFILE"),
	PLATFORM_DATA("PLATFORMDATA"),
	BILLING_PROFILE("BILLINGPROFILE"),
	GEOLOCATION_PROFILE("GEOLOCATION_PROFILE"),
	GOOD_DYNAMICS("GOOD_DYNAMICS"),
	BULK_DATA("BULK_DATA"),
	BB2FA("BB2FA"),
	CONSENT_BANNER("CONSENT_BANNER"),
	SECRET_DATA ("SECRETDATA"),
	APP_PERMISSIONS_PROFILE("APP_PERMISSIONS"),
	SR_RESTRICTIONS("SR_RESTRICTIONS"),
	COMPLIANCE_RULE_DATA("COMPLIANCE_RULE"),
	WORKSPACE_APP_DATA("COMPLIANCE_APP_DATA"),
	SILENT_MODE("SILENT_MODE"),
	DIRECT_BOOT_DATA("DIRECT_BOOT_DATA"),
	DIRECT_BOOT_DATA_REENROL("DIRECT_BOOT_DATA_REENROL"),
	DIRECT_BOOT_DATA_DESTINATION("DIRECT_BOOT_DATA_DESTINATION"),
	USER_IDENTITY("USER_IDENTITY"),
	FACTORY_RESET_PROTECTION("FACTORY_RESET_PROTECTION"),
	GOOGLE_ACCOUNT_RE_AUTHENTICATION("GOOGLE_PLAY_ACCOUNT_RE_AUTHENTICATION"),
	PERMISSIONS_DATA("PERMISSIONS_DATA"),
	COMMANDS("COMMANDS_DATA"),
	DUAL_DAR("DUAL_DAR"),
	BIS_IT_POLICY("BIS_IT_POLICY"),
	GENERAL_VPN_PROFILE("GENERAL_VPN_PROFILE");
	
    /**
     * Rebuilds a constant from the one string written by writeToParcel. An unknown or null string
     * gives null rather than an exception, because valueOfProfileType finds no match.
     */
    public static final Creator<DbEnum> CREATOR = new Creator<DbEnum>()
    {
        public DbEnum[] newArray(int size)
        {
            return new DbEnum[size];
        }

        public DbEnum createFromParcel(final Parcel source)
        {
        	 // Reads exactly one string to mirror the single writeString in writeToParcel; any
        	 // field added to the parcel must be written and read in the same order.
        	 return valueOfProfileType(source.readString());
        }
    };

	/**
	 * Set once from the constant's literal and never null, which lets isProfileType call equals on
	 * it without a check.
	 */
	private final String mProfileType;

	private DbEnum(final String type) {
		mProfileType = type;
	}

	/**
	 * Returns the DbEnum that matches the provided profileType.
	 */
	public static DbEnum valueOfProfileType(final String profileType) {
		// Linear scan over a fresh copy of all constants on each call, comparing strings until the
		// first match, so cost grows with the number of constants.
		for (DbEnum de : values()) {
			if (de.isProfileType(profileType)) {
				return de;
			}
		}

		// Reached for null, unknown or differently-cased input, for example "wifi" instead of
		// "WIFI"; callers must handle null.
		return null;
	}

	/**
	 * Factory method for profile instantiations.
	 */
	public Profile createProfile(final int id, final String info,
			final String data, final Map<String, String> identity) {
		// Each constant picks its Profile subclass here; a constant added to the enum also needs a
		// case in the data-only overload below, or that path returns null.
		switch (this) {
		case ACTIVE_SYNC: {
			return new ActiveSyncProfile(id, info, data, identity);
		}
		case EMAIL: {
			return new EmailProfile(id, info, data, identity);
		}
		case WIFI: {
			return new WIFICommunication(id, info, data, identity);
		}
		case VPN: {
			return new VPNCommunication(id, info, data, identity);
		}
		case KIOSK_MODE: {
			return new KioskProfile(id, info, data, identity);
		}
		case APN: {
			return new ApnProfile(id, info, data, identity);
		}
		case APP: {
			return new ApplicationProfile(id, info, data, identity);
		}
		case APP_HANDLER: {
			return new ApplicationHandlerProfile(id, info, data, identity);
		}
		// The three certificate kinds share one class and pass this so the created profile records
		// which of the three it is.
		case CA_CERT:
		case USER_CERT:
		case CREDENTIAL_CERT: {
			return new CertProfile(id, info, data, identity, this);
		}
		case CA_PROFILE: {
			return new CaProfile(id, info, data, identity, this);
		}
		case CERTIFICATESTATUS_PROFILE: {
			return new CertificateStatusProfile(id, info, data, identity, this);
		}
		case CERTIFICATE_USAGE_PROFILE: {
			return new CertificateUsageProfile(id, info, data, identity);
		}
		// All eight re-enrolment and destination kinds share ClientDataProfile, which gets this to
		// tell them apart. Here this is the first argument, while the data-only overload passes it
		// last.
		case PROXY_DATA_REENROL:
		case MISC_DATA_REENROL:
		case ENROL_DATA_REENROL:
		case DIRECT_BOOT_DATA_REENROL:
		case PROXY_DATA_DESTINATION:
		case ENROL_DATA_DESTINATION:
		case MISC_DATA_DESTINATION:
		case DIRECT_BOOT_DATA_DESTINATION:
			return new ClientDataProfile(this, id, info, data, identity);
		case ENROL_DATA: {
			return new EnrolProfile(id, info, data, identity);
		}
		case DEVICE_BREACH: {
			return new BreachProfile(id, info, data, identity);
		}
		case PLATFORM_DATA:
			return new PlatformDataProfile(id, info, data, identity);
		case BILLING_PROFILE:
			return new BillingProfile(id, info, data, identity);
		case GEOLOCATION_PROFILE:
			return new GeoLocationProfile(id, info, data, identity);
		case GOOD_DYNAMICS:
			return new GoodDynamicsProfile(id, info, data, identity);
		case BB2FA:
			return new Bb2faProfile(id, info, data, identity);
		case IT_POLICY:
			return new MisaBexProfile(id, info, data, identity);
		case MISC_DATA: {
			return new MiscDataProfile(id, info, data, identity);
		}
		case WORKSPACE_APP_DATA: {
			return new WorkspaceAppsDataProfile(id, info, data, identity);
		}
		case COMPLIANCE_RULE_DATA: {
			return new ComplianceRuleProfile(id, info, data, identity);
		}
		case SERVER_CAPABILITIES: {
			return new ServerCapabilitiesProfile(id, info, data, identity);
		}
		case MACONFIG_DATA: {
			return new MaConfigDataProfile(id, info, data, identity);
		}
		case ORGANIZATION_INFO: {
			return new OrganizationInfoProfile(id, info, data, identity);
		}
		case PROXY_DATA: {
			return new ProxyDataProfile(id, info, data, identity);
		}
		case PROXY_PROFILE: {
			return new ProxyProfile(id, info, data, identity);
		}
		case EULA:
			return new EULAProfile(id, info, data, identity);
		case BULK_DATA: {
			return new BulkProfile(id, info, data, identity);
		}
		case CONSENT_BANNER: {
			return new ConsentBannerProfile(id, info, data, identity);
		}
		case SECRET_DATA: {
			return new SecretDataProfile(id, info, data, identity);
		}
		case APP_PERMISSIONS_PROFILE: {
			return new AppPermissionsProfile(id, info, data, identity);
		}
		case SR_RESTRICTIONS: {
			return new SrRestrictionsProfile(id, info, data, identity);
		}
		case SILENT_MODE: {
			return new SilentModeProfile(id, info, data, identity);
		}
		case DIRECT_BOOT_DATA: {
			return new DirectBootProfile(id, info, data, identity);
		}
		case USER_IDENTITY: {
			return new UserIdentityProfile(id, info, data, identity);
		}
		case FACTORY_RESET_PROTECTION: {
			return new FactoryResetProtectionProfile(id, info, data, identity);
		}
		case GOOGLE_ACCOUNT_RE_AUTHENTICATION: {
			return new GoogleAccountReAuthenticationProfile(id, info, data, identity);
		}
		case PERMISSIONS_DATA:{
			return new PermissionsProfile(id, info, data, identity);
		}
		case COMMANDS:{
			return new CommandProfile(id, info, data, identity);
		}
		case APP_FEEDBACK_PROFILE: {
			return new ApplicationFeedbackProfile(id,info,data,identity);
		}
		case DUAL_DAR: {
			return new BelviVexProfile(id, info, data, identity);
		}
		case BIS_IT_POLICY: {
			return new BisMisaBexProfile(id, info, data, identity);
		}
		case GENERAL_VPN_PROFILE: {
			return new GeneralVpnProfile(id, info, data, identity);
		}
		case POLICY_MODIFIER_PROFILE: {
			return new PolicyModifierProfile(id, info, data, identity);
		}
		// Every constant declared above has a case, so this null is returned only for a constant
		// added without one.
		default:
			return null;
		}
	}

	/**
	 * Factory method for profile instantiations from the given data.
	 * 
	 * @param data The data.
	 * @return the profile matching this type, or null if there is none
	 */
	public Profile createProfile(final String data) {
		// Mirrors the switch above, constant for constant, but builds each profile from data alone
		// with no id, info or identity.
		switch (this) {
		case ACTIVE_SYNC: {
			return new ActiveSyncProfile(data);
		}
		case EMAIL: {
			return new EmailProfile(data);
		}
		case WIFI: {
			return new WIFICommunication(data);
		}
		case VPN: {
			return new VPNCommunication(data);
		}
		case KIOSK_MODE: {
			return new KioskProfile(data);
		}
		case APN: {
			return new ApnProfile(data);
		}
		case APP: {
			return new ApplicationProfile(data);
		}
		case APP_HANDLER: {
			return new ApplicationHandlerProfile(data);
		} 
		case CA_CERT:
		case USER_CERT:
		case CREDENTIAL_CERT: {
			// As in the other overload, the certificate kinds share CertProfile and pass this,
			// here after data.
			return new CertProfile(data, this);
		}
		case CA_PROFILE: {
			return new CaProfile(data, this);
		}
		case CERTIFICATESTATUS_PROFILE: {
			return new CertificateStatusProfile(data, this);
		}
		case CERTIFICATE_USAGE_PROFILE: {
			return new CertificateUsageProfile(data);
		}
		case PROXY_DATA_REENROL:
		case MISC_DATA_REENROL:
		case ENROL_DATA_REENROL:
		case DIRECT_BOOT_DATA_REENROL:
		case PROXY_DATA_DESTINATION:
		case ENROL_DATA_DESTINATION:
		case MISC_DATA_DESTINATION:
		case DIRECT_BOOT_DATA_DESTINATION:
			// Argument order is data then this, the reverse of the four-argument overload's
			// ClientDataProfile call.
			return new ClientDataProfile(data, this);
		case ENROL_DATA: {
			return new EnrolProfile(data);
		}
		case DEVICE_BREACH: {
			return new BreachProfile(data);
		}
		case PLATFORM_DATA:
			return new PlatformDataProfile(data);
		case BILLING_PROFILE:
			return new BillingProfile(data);
		case GEOLOCATION_PROFILE:
			return new GeoLocationProfile(data);
		case GOOD_DYNAMICS:
			return new GoodDynamicsProfile(data);
		case BB2FA:
			return new Bb2faProfile(data);
		case IT_POLICY:
			return new MisaBexProfile(data);
		case MISC_DATA: {
			return new MiscDataProfile(data);
		}
		case WORKSPACE_APP_DATA: {
			return new WorkspaceAppsDataProfile(data);
		}
		case COMPLIANCE_RULE_DATA: {
			return new ComplianceRuleProfile(data);
		}
		case SERVER_CAPABILITIES: {
			return new ServerCapabilitiesProfile(data);
		}
		case MACONFIG_DATA: {
			return new MaConfigDataProfile(data);
		}
		case ORGANIZATION_INFO: {
			return new OrganizationInfoProfile(data);
		}
		case PROXY_DATA: {
			return new ProxyDataProfile(data);
		}
		case PROXY_PROFILE: {
			return new ProxyProfile(data);
		}
		case EULA:
			return new EULAProfile(data);
		case BULK_DATA: {
			return new BulkProfile(data);
		}
		case CONSENT_BANNER: {
			return new ConsentBannerProfile(data);
		}
		case SECRET_DATA: {
			return new SecretDataProfile(data);
		}
		case APP_PERMISSIONS_PROFILE: {
			return new AppPermissionsProfile(data);
		}
		case SR_RESTRICTIONS: {
			return new SrRestrictionsProfile(data);
		}
		case SILENT_MODE: {
			return new SilentModeProfile(data);
		}
		case DIRECT_BOOT_DATA: {
			return new DirectBootProfile(data);
		}
		case USER_IDENTITY: {
			return new UserIdentityProfile(data);
		}
		case FACTORY_RESET_PROTECTION: {
			return new FactoryResetProtectionProfile(data);
		}
		case GOOGLE_ACCOUNT_RE_AUTHENTICATION: {
			return new GoogleAccountReAuthenticationProfile(data);
		}
		case PERMISSIONS_DATA:{
			return new PermissionsProfile(data);
		}
		case COMMANDS:{
			return new CommandProfile(data);
		}
		case APP_FEEDBACK_PROFILE: {
			return new ApplicationFeedbackProfile(data);
		}
		case DUAL_DAR: {
			return new BelviVexProfile(data);
		}
		case BIS_IT_POLICY: {
			return new BisMisaBexProfile(data);
		}
		case GENERAL_VPN_PROFILE: {
			return new GeneralVpnProfile(data);
		}
		case POLICY_MODIFIER_PROFILE: {
			return new PolicyModifierProfile(data);
		}
		// As above, reached only by a constant without a case, and callers must expect null.
		default:
			return null;
		}
	}

	/**
	 * Returns the stored string, not name(); for example SECRET_DATA gives "SECRETDATA".
	 */
	public String getProfileType() {
		return mProfileType;
	}

	/**
	 * Return true if the provided profile type equals the profile type of the
	 * current record.
	 */
	public boolean isProfileType(String profileType) {
		// Exact, case-sensitive comparison; a null argument returns false instead of throwing,
		// because equals is called on the field, never on the argument.
		return mProfileType.equals(profileType);
	}

	@Override
	public int describeContents() {

		// Zero because the parcel holds only a string and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the type string rather than the ordinal, so reordering constants does not affect
		// parcels, but renaming a string does.
		dest.writeString(mProfileType);
	}
}
