/*
 * Snapshots security-relevant device state and reports whether it has since moved. Each refresh
 * method, and isFeatureEnabled, reads a current value and stores it. hasStateChanged compares live
 * values against those snapshots, so callers must refresh after a reported change, or the first
 * five checks keep reporting true.
 */
package activation;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.ManagementModes;

import app.device2.ServiceException;

import app.proxy.CipherSuiteSelector;

/**
 * State helper to detect state change for device security
 */
public class SecurityStateTracker {

	private final Db db;
	private final PlatformManager platformManager;

	private boolean featureEnabled;
	private boolean policyEnabled;
	private boolean bdmiSigningSnapshot;
	private String tokenSnapshot;
	private CipherSuiteSelector deviceIdentity;
	private boolean knoxManaged;
	private boolean premiumLicensed;

	public SecurityStateTracker(Db db, PlatformManager platformManager) {
		this.db = db;
		this.platformManager = platformManager;
	}

	/**
	 * A policy or password policy failure becomes unchecked, so both the refresh and hasStateChanged can throw it.
	 */
	private boolean fetchPolicyEnabled() {
		try {
			return platformManager.getPolicyManager().isAdminActive();
		} catch (ServiceException e) {
			throw new RuntimeException("Fails to get policy manager from platform manager", e);
		}
	}

	/**
	 * Despite its name, this also overwrites the feature snapshot that hasStateChanged compares
	 * against.
	 */
	public boolean isFeatureEnabled() {
		featureEnabled = platformManager.isCommonCriteriaMode();
		return featureEnabled;
	}
	
	public boolean refreshPolicyEnabled() {
		policyEnabled = fetchPolicyEnabled();
		return policyEnabled;
	}

	public boolean refreshBdmiSigning() {
		DirectBootProfile dp = (DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
		bdmiSigningSnapshot = dp.isBDMISigningActive();
		return bdmiSigningSnapshot;
	}

	/**
	 * Checks run in order, and the first mismatch returns true without updating any field. Knox
	 * management and the premium AFW licence have no refresh method; they are updated here when
	 * they change, so a later call reports false for them. Both start false, so the first call
	 * reports a change if either is currently true, unless an earlier check already returned.
	 */
	public boolean hasStateChanged() {
		if (featureEnabled != platformManager.isCommonCriteriaMode()) return true;
		if (policyEnabled != fetchPolicyEnabled()) return true;
		DirectBootProfile dp = (DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
		if (bdmiSigningSnapshot != dp.isBDMISigningActive()) return true;
		if (!new CipherSuiteSelector(CipherSuiteSelector.getAllowedCipherSuites()).equals(deviceIdentity)) return true;
		// Null-safe token comparison: a missing token matches a null snapshot.
		if (!(dp.getToken() == null ? tokenSnapshot == null : dp.getToken().equals(tokenSnapshot))) return true;

		boolean change = false;
		boolean isKnoxManaged = ManagementModes.isKnoxManaged(db.getActivationType());
		if (knoxManaged != isKnoxManaged) {
			knoxManaged = isKnoxManaged;
			change = true;
		}

		boolean _premiumLicensed = ManagementModes.isAfwManaged(db.getActivationType()) && KnoxLicenseKeyType.isPremium(dp.getKnoxLicenseType());
		if (premiumLicensed != _premiumLicensed) {
			premiumLicensed = _premiumLicensed;
			change = true;
		}

		return change;
	}

	public CipherSuiteSelector refreshIdentity() {
		deviceIdentity = new CipherSuiteSelector(CipherSuiteSelector.getAllowedCipherSuites());
		return deviceIdentity;
	}

    public String refreshToken() {
		DirectBootProfile dp = (DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
		tokenSnapshot = dp.getToken();
		return tokenSnapshot;
	}

	/**
	 * Read fresh on every call; nothing is snapshotted.
	 */
	public String getDecryptionCertificate() {
		DirectBootProfile dp = (DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
		return dp.getDecryptionCertificateData();
	}
}
