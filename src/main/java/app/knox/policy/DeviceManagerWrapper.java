/*
 * Obtains an EnterpriseDeviceManager for a Context and hands out the per-area policy objects it
 * owns, logging each request first. The constructor decides which manager is used: the
 * one-argument constructor always takes getInstance, while the two-argument one picks
 * getParentInstance or getInstance from forParent and logs which. Several getters return the types
 * that this package's other wrappers take in their constructors, so a typical path is to fetch a
 * policy here and wrap it there. getApiLevel is static and needs no instance.
 */
package app.knox.policy;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.lockscreen.LockscreenOverlay;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.profile.ProfilePolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

public class DeviceManagerWrapper extends BaseWrapper {

    /**
     * Fixed at construction and read by every getter below, so the instance chosen in the
     * constructor applies to every policy object handed out.
     */
    private final EnterpriseDeviceManager delegate;

    /**
     * Takes the regular instance without logging, unlike the boolean constructor.
     */
    public DeviceManagerWrapper(Context ctx) {
        super();
        delegate = EnterpriseDeviceManager.getInstance(ctx);
    }

    /**
     * There is no explicit super() here, so Java inserts the no-argument superclass constructor
     * call before log runs.
     */
    public DeviceManagerWrapper(boolean forParent, Context ctx) {
        if (forParent) {
            log("getParentInstance()");
            delegate = EnterpriseDeviceManager.getParentInstance(ctx);
        } else {
            log("getInstance()");
            delegate = EnterpriseDeviceManager.getInstance(ctx);
        }
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_EnterpriseDeviceManager.";
    }

    /**
     * Static and unlogged: it queries EnterpriseDeviceManager directly, so it can be called before
     * any wrapper exists.
     */
    public static int getApiLevel() {
        return EnterpriseDeviceManager.getAPILevel();
    }

    /**
     * This getter, like the others, asks the delegate on every call; the wrapper caches no policy
     * object.
     */
    public BluetoothPolicy getBluetoothPolicy() {
        log("getBluetoothPolicy()");
        return delegate.getBluetoothPolicy();
    }

    public EmailPolicy getEmailPolicy() {
        log("getEmailPolicy()");
        return delegate.getEmailPolicy();
    }

    public NfcPolicy getNfcPolicy() {
        log("getNfcPolicy()");
        return delegate.getNfcPolicy();
    }

    /**
     * Only the flag is logged; adminPackageName is passed to the delegate but left out of the
     * message.
     */
    public boolean setAdminRemovable(boolean removable, String adminPackageName) {
        log("setAdminRemovable. " + removable);
        return delegate.setAdminRemovable(removable, adminPackageName);
    }

    public BasePasswordPolicy getBasePasswordPolicy2() {
        log("getBasePasswordPolicy()");
        return delegate.getBasePasswordPolicy();
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        log("getCertificateProvisioningInstance()");
        return delegate.getDeviceSecurityPolicy();
    }

    public DeviceInventory getDeviceInventory2() {
        log("getDeviceInventory()");
        return delegate.getDeviceInventory();
    }

    public ApplicationPolicy getApplicationPolicy() {
        log("getApplicationPolicy()");
        return delegate.getApplicationPolicy();
    }

    public WifiPolicy getWifiPolicy() {
        log("getWifiPolicy()");
        return delegate.getWifiPolicy();
    }

    public MultiUserManager getMultiUserManager() {
        log("getMultiUserManager()");
        return delegate.getMultiUserManager();
    }

    public LockscreenOverlay getLockscreenOverlay() {
        log("getLockscreenOverlay()");
        return delegate.getLockscreenOverlay();
    }

    public RoamingPolicy getRoamingPolicy() {
        log("getRoamingPolicy()");
        return delegate.getRoamingPolicy();
    }

    /**
     * Takes a package name, while getAdminRemovable2 below calls the delegate's no-argument
     * overload.
     */
    public boolean getAdminRemovable(String adminPackageName) {
        log("getAdminRemovable. " + adminPackageName);
        return delegate.getAdminRemovable(adminPackageName);
    }

    public DateTimePolicy getDateTimePolicy() {
        log("getDateTimePolicy");
        return delegate.getDateTimePolicy();
    }

    public CertificateProvisioning getCertificateProvisioning2() {
        log("getCertificateProvisioning()");
        return delegate.getCertificateProvisioning();
    }

    public boolean getAdminRemovable2() {
        log("getAdminRemovable()");
        return delegate.getAdminRemovable();
    }

    public RestrictionPolicy getRestrictionPolicy2() {
        log("getRestrictionPolicy()");
        return delegate.getRestrictionPolicy();
    }

    public LocationPolicy getLocationPolicy() {
        log("getLocationPolicy()");
        return delegate.getLocationPolicy();
    }

    public ProfilePolicy getProfilePolicy() {
        log("getProfilePolicy()");
        return delegate.getProfilePolicy();
    }

    public BrowserPolicy getBrowserPolicy2() {
        log("getBrowserPolicy()");
        return delegate.getBrowserPolicy();
    }

    public BootBanner getBootBanner2() {
        log("getBootBanner()");
        return delegate.getBootBanner();
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        log("getPhoneRestrictionPolicy()");
        return delegate.getPhoneRestrictionPolicy();
    }

    public KioskMode getKioskMode() {
        log("getKioskMode()");
        return delegate.getKioskMode();
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        log("getExchangeAccountPolicy()");
        return delegate.getExchangeAccountPolicy();
    }

    public PasswordPolicy getPasswordPolicy() {
        log("getPasswordPolicy()");
        return delegate.getPasswordPolicy();
    }
}
