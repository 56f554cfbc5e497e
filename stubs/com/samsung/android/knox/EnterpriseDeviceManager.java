package com.samsung.android.knox;

import android.content.Context;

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

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager on a device that has no Knox: one manager for the
// device and one for the parent profile, each handing out the same in-memory policy objects every time, so a
// policy set through one call is read back by the next.
public class EnterpriseDeviceManager {

    /** The Knox API level this stand-in reports on a Samsung device. */
    private static final int API_LEVEL = 33;

    private static EnterpriseDeviceManager instance;
    private static EnterpriseDeviceManager parentInstance;

    private final Context context;
    private final Map<String, Boolean> adminRemovable = new HashMap<>();
    private final ApplicationPolicy applicationPolicy;
    private final BasePasswordPolicy basePasswordPolicy = new BasePasswordPolicy();
    private final BluetoothPolicy bluetoothPolicy = new BluetoothPolicy();
    private final BootBanner bootBanner = new BootBanner();
    private final BrowserPolicy browserPolicy = new BrowserPolicy();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();
    private final DateTimePolicy dateTimePolicy = new DateTimePolicy();
    private final DeviceInventory deviceInventory = new DeviceInventory();
    private final DeviceSecurityPolicy deviceSecurityPolicy = new DeviceSecurityPolicy();
    private final EmailPolicy emailPolicy = new EmailPolicy();
    private final ExchangeAccountPolicy exchangeAccountPolicy;
    private final KioskMode kioskMode;
    private final LocationPolicy locationPolicy = new LocationPolicy();
    private final LockscreenOverlay lockscreenOverlay = new LockscreenOverlay();
    private final MultiUserManager multiUserManager = new MultiUserManager();
    private final NfcPolicy nfcPolicy = new NfcPolicy();
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private final ProfilePolicy profilePolicy = new ProfilePolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final RoamingPolicy roamingPolicy = new RoamingPolicy();
    private final WifiPolicy wifiPolicy;

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
        applicationPolicy = new ApplicationPolicy(context.getPackageName());
        exchangeAccountPolicy = new ExchangeAccountPolicy(context);
        kioskMode = new KioskMode(context);
        wifiPolicy = new WifiPolicy();
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new EnterpriseDeviceManager(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized EnterpriseDeviceManager getParentInstance(Context context) {
        if (parentInstance == null) {
            parentInstance = new EnterpriseDeviceManager(context.getApplicationContext());
        }
        return parentInstance;
    }

    /**
     * Knox exists only on Samsung devices: elsewhere the SDK's classes are absent, which KnoxSupport reads as
     * level 0 (no Knox).
     */
    public static int getAPILevel() {
        return "samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER) ? API_LEVEL : 0;
    }

    public boolean setAdminRemovable(boolean removable, String packageName) {
        adminRemovable.put(packageName, removable);
        return true;
    }

    public boolean getAdminRemovable(String packageName) {
        return adminRemovable.getOrDefault(packageName, true);
    }

    public boolean getAdminRemovable() {
        return getAdminRemovable(context.getPackageName());
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return basePasswordPolicy;
    }

    public BluetoothPolicy getBluetoothPolicy() {
        return bluetoothPolicy;
    }

    public BootBanner getBootBanner() {
        return bootBanner;
    }

    public BrowserPolicy getBrowserPolicy() {
        return browserPolicy;
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return certificateProvisioning;
    }

    public DateTimePolicy getDateTimePolicy() {
        return dateTimePolicy;
    }

    public DeviceInventory getDeviceInventory() {
        return deviceInventory;
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return deviceSecurityPolicy;
    }

    public EmailPolicy getEmailPolicy() {
        return emailPolicy;
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return exchangeAccountPolicy;
    }

    public KioskMode getKioskMode() {
        return kioskMode;
    }

    public LocationPolicy getLocationPolicy() {
        return locationPolicy;
    }

    public LockscreenOverlay getLockscreenOverlay() {
        return lockscreenOverlay;
    }

    public MultiUserManager getMultiUserManager() {
        return multiUserManager;
    }

    public NfcPolicy getNfcPolicy() {
        return nfcPolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return phoneRestrictionPolicy;
    }

    public ProfilePolicy getProfilePolicy() {
        return profilePolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public RoamingPolicy getRoamingPolicy() {
        return roamingPolicy;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }
}
