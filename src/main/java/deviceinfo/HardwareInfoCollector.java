/*
 * Gathers hardware facts about the device into a fresh HardwareInfo list of config items and sends
 * that list to the MDM server only when its serialized text differs from the value cached for the
 * hardware info type. reportIfChanged drives the flow: collectAll rebuilds the list through one
 * helper per area, valueToString serializes it, the shared DeviceInfoCache compares and later
 * stores it, and the MDM interface sends it. The helpers write into the hardwareInfo field, so
 * they work only after collectAll has created it. A missing runtime permission for camera or
 * cellular data triggers a permission request while the rest of the report still goes out.
 */
package deviceinfo;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import app.ServiceContainer;
import app.config.PermissionDeclinedException;
import app.device.DeviceInfo;
import common.BuildInfo;
import app.device2.NetworkException;

import activation.WifiProfileManager;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.platform.common.pim.PimException;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.BdmiException;
import com.garrobex.emalib.util.StringCrypto;
import com.garrobex.emalib.util.StorageType;
import com.brarovia.mdm.v1.dto.HardwareInfo;

import permissions.PermissionRequester;

import logging.ReportLogger;

public class HardwareInfoCollector extends ConfigItemBuilder implements DeviceReporter {

    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Read from DeviceInfo on first use and kept across reports; a value of 0.0 counts as unread,
     * so it is fetched again on the next report.
     */
    private float cpuClock = 0.0f;

    private final DeviceInfoManager deviceInfoManager;
    private final PermissionRequester reporter;
    private final WifiProfileManager wifiProfileManager;
    private final DeviceReporter.InfoType infoType;

    private final String accountId;
    /**
     * When false, the serial item is sent as the literal "unknown" instead of the real serial
     * number.
     */
    private final boolean includeSerial;

    protected DeviceInfo deviceInfo;

    /**
     * Replaced by a new, empty list at the start of each collectAll, so items never accumulate
     * across reports.
     */
    private HardwareInfo hardwareInfo;

    public HardwareInfoCollector(final DeviceInfo deviceInfoIn,
                                 final DeviceInfoManager deviceInfoManagerIn, PermissionRequester reporterIn,
                                 WifiProfileManager wifiProfileManagerIn, final String accountIdIn,
                                 final boolean includeSerialIn) {
        deviceInfo = deviceInfoIn;
        deviceInfoManager = deviceInfoManagerIn;
        reporter = reporterIn;
        wifiProfileManager = wifiProfileManagerIn;
        accountId = accountIdIn;
        infoType = DeviceReporter.InfoType.HARDWARE_INFO;
        includeSerial = includeSerialIn;
    }

    /**
     * The order of these calls sets the order of items in the list and so in the serialized text
     * compared with the cache; reordering them changes that text and causes one resend.
     */
    private void collectAll() {
        hardwareInfo = new HardwareInfo();

        addBluetoothInfo();
        addCameraInfo();
        addCpuClock();
        addActiveSyncId();
        addDeviceIdentifiers();   // serial, model, etc.
        addScreenSize();
        addStorage();
        addCellularInfo();
        addWifiInfo();
    }

    private void addStorage() {
        final StatFs datapath = new StatFs(Environment.getDataDirectory().getPath());
        // Total bytes of the data partition are block count times block size, e.g. 1,000,000
        // blocks of 4096 bytes give 4,096,000,000 bytes, which StorageType.STANDARD turns into a
        // megabyte string that is then parsed back into a float.
        final String dataSize = StorageType.STANDARD.toMbString(
                (datapath.getBlockCountLong() * datapath.getBlockSizeLong()),
                0L);
        final float flashSize = Float.parseFloat(dataSize);

        addItem(hardwareInfo, buildFloatItem("device.storage.flash.size", flashSize));
    }

    private void addSerialNumber() {
        String serial = "unknown";
        if (includeSerial) {
            // May return null when no serial can be read, in which case addItemIfNotEmpty leaves
            // the serial item out.
            serial = deviceInfoManager.getSerialNumber2();
        }
        addItemIfNotEmpty(hardwareInfo, "device.serial", serial);
    }

    private void addActiveSyncId() {
        // Get ActiveSync ID
        try {
            // The ActiveSync id comes from the PIM helper for this collector's account; when that
            // lookup throws PimException the item is simply left out of this report.
            final String activeSyncId = ServiceContainer.getInstance().getPlatformManager()
                    .getPimHelper(accountId).getDeviceId();

            addItem(hardwareInfo, buildStringItem("device.activesync.id", activeSyncId));
        } catch (PimException e) {
            logger.log(ReportLogger.infoLevel,HardwareInfoCollector.class, PimException.class.getSimpleName() + " " +
                    e.getMessage() + " This can be ignored during or shortly after activation or reboot.");
        }
    }

    private void addCpuClock() {
        if (cpuClock == 0.0f) {
            cpuClock = deviceInfo.getCpuClock();
        }

        if (!TextUtils.isEmpty(String.valueOf(cpuClock))) {
            addItem(hardwareInfo, buildFloatItem("device.cpu.clock", cpuClock));
        }
    }

    private void addWifiInfo() {
        // Reports whether Wi-Fi is enabled and the MAC address
        addItem(hardwareInfo, buildBooleanItem("device.wifi",
                ServiceContainer.getInstance().getPlatformManager().getWifiManager().isWifiEnabled()));
        // The MAC address is kept in the MISC_DATA profile: once a non-null value is saved, later
        // reports use the stored value and never ask the Wi-Fi profile manager again, while a null
        // live value is not saved, so the lookup repeats next time.
        final Db db = ServiceContainer.getInstance().getDb();
        final MiscDataProfile profile = (MiscDataProfile) db.loadProfileOrCreate(DbEnum.MISC_DATA);

        String macAddress = profile.getWifiMacAddress();
        if (macAddress != null) {
            logger.log(ReportLogger.infoLevel,HardwareInfoCollector.class, "MAC address obtained from db is " + macAddress);
        } else {
            macAddress = wifiProfileManager.getWifiMacAddress();
            if (macAddress != null) {
                profile.setWifiMacAddress(macAddress);
                db.saveProfile(profile);
            }
        }

        addItemIfNotEmpty(hardwareInfo, "device.wifi.mac", macAddress);
    }

    private void addCameraInfo() {
        try {
            final DeviceInfo.CameraInfo cameraInfo = deviceInfo.getCameraInfo();

            // The back camera resolution is taken from the description field and the front one
            // from title; if getCameraInfo throws, no camera items are added at all.
            addItem(hardwareInfo, buildBooleanItem("device.camera.back", cameraInfo.backCamera));
            addItem(hardwareInfo, buildBooleanItem("device.camera.front", cameraInfo.frontCamera));

            addItem(hardwareInfo, buildStringItem("device.back.camera.resolution",
                    cameraInfo.description));
            addItem(hardwareInfo, buildStringItem("device.front.camera.resolution",
                    cameraInfo.title));
        } catch (final PermissionDeclinedException e) {
            logger.log(ReportLogger.warningLevel,HardwareInfoCollector.class, "Unable to get camera info - permission not granted");
            reporter.requestPermission(e.getPermission(), e.isPermanentlyDenied());
        }
    }

    private void addBluetoothInfo() {
        // Both Bluetooth items appear only when Bluetooth is enabled, so a disabled adapter shows
        // up as the absence of these items rather than as a false value.
        if (deviceInfo.getBluetoothInfo().enabled) {
            addItem(hardwareInfo, buildBooleanItem("device.bluetooth",
                    deviceInfo.getBluetoothInfo().enabled));
            addItem(hardwareInfo, buildStringItem("device.bluetooth.mac",
                    deviceInfo.getBluetoothInfo().macAddress));
        }
    }

    private void addCellularInfo() {
        try {
            final DeviceInfo.SubscriptionInfo2 cellularInfo = deviceInfo.getSubscriptionInfo();

            boolean readSubscriptionInfo = false;

            // An identifier that is empty or that StringCrypto.isAllZeros flags is not reported as
            // a value; instead its id is added with a null value, since allowEmpty is true.
            if (!TextUtils.isEmpty(cellularInfo.meid) && !StringCrypto.isAllZeros(cellularInfo.meid)) {
                addItemIfNotEmpty(hardwareInfo, "device.meid", cellularInfo.meid);
                readSubscriptionInfo = true;
            } else {
                addItemIfPresent(hardwareInfo, "device.meid", null, true);
            }

            if (!TextUtils.isEmpty(cellularInfo.imei) && !StringCrypto.isAllZeros(cellularInfo.imei)) {
                addItemIfNotEmpty(hardwareInfo, "device.imei", cellularInfo.imei);
                readSubscriptionInfo = true;
            } else {
                addItemIfPresent(hardwareInfo, "device.imei", null, true);
            }

            // ICCID and IMSI carry real values only when MEID or IMEI was usable; e.g. an absent
            // MEID with a valid IMEI still sends the SIM values, while neither valid sends both as
            // null.
            if (readSubscriptionInfo) {
                // add subscription info only if MEID or IMEI is present
                addItemIfPresent(hardwareInfo, "device.sim.iccid", cellularInfo.iccid, true);
                addItemIfPresent(hardwareInfo, "device.sim.imsi", cellularInfo.imsi, true);
            } else {
                // otherwise send empty values
                addItemIfPresent(hardwareInfo, "device.sim.iccid", null, true);
                addItemIfPresent(hardwareInfo, "device.sim.imsi", null, true);
            }
        } catch (final PermissionDeclinedException e) {
            // send empty values
            logger.logException(e);

            // Without the permission, all four cellular ids are still listed with null values so
            // the report keeps the same item ids, and the permission is requested afterwards.
            addItemIfPresent(hardwareInfo, "device.meid", null, true);
            addItemIfPresent(hardwareInfo, "device.imei", null, true);
            addItemIfPresent(hardwareInfo, "device.sim.iccid", null, true);
            addItemIfPresent(hardwareInfo, "device.sim.imsi", null, true);

            reporter.requestPermission(e.getPermission(), e.isPermanentlyDenied());
        }
    }

    public void addScreenSize() {
        // Height comes from the y coordinate and width from the x coordinate of the screen size
        // point.
        addItem(hardwareInfo, buildIntItem("device.screen.height", deviceInfo.getScreenSize().y));
        addItem(hardwareInfo, buildIntItem("device.screen.width", deviceInfo.getScreenSize().x));
    }

    public void addDeviceIdentifiers() {
        addItemIfNotEmpty(hardwareInfo, "device.model.hardwareid", BuildInfo.getHardwareId());

        addItemIfNotEmpty(hardwareInfo, "device.model.name", BuildInfo.getModel());
        addItemIfNotEmpty(hardwareInfo, "device.brand", BuildInfo.getBrand());
        addItemIfNotEmpty(hardwareInfo, "device.manufacturer.name", BuildInfo.getManufacturer());
        addItemIfNotEmpty(hardwareInfo, "device.product.name", BuildInfo.getProductName());
        addSerialNumber();
        // getDeviceUuid throws a RuntimeException when neither the serial number nor the
        // ANDROID_ID is valid, and nothing here catches it, so that ends the whole report.
        addItemIfNotEmpty(hardwareInfo, "device.udid", deviceInfoManager.getDeviceUuid());
    }

    /**
     * Sends the hardware info to the server if it differs from the cached value
     *
     * @param mdmInterfaceIn - interface to send to, or null to use the default one
     * @return true if the hardware info has changed and has been sent
     */
    @Override
    public boolean reportIfChanged(final MDMInterface mdmInterfaceIn) throws NetworkException, BdmiException {
        boolean sent = false;

        collectAll();

        // An empty string here means serialization failed or produced nothing, and such a report
        // is never sent.
        final String json = valueToString(hardwareInfo);

        boolean hasChanged = !TextUtils.isEmpty(json);
        // matchesCachedValue decodes this text through StringCrypto and compares it with the
        // stored hardware value; a missing profile or missing stored value counts as a change.
        if (hasChanged && ServiceContainer.getInstance().getDeviceInfoCache().matchesCachedValue(this, json)) {
            hasChanged = false;
        }

        if (hasChanged) {
            logger.log(ReportLogger.debugLevel,HardwareInfoCollector.class, "Hardware device info has changed");

            // A null argument selects the default interface from the MDM factory.
            final MDMInterface mdmInterface = mdmInterfaceIn == null
                    ? ServiceContainer.getInstance().getMdmFactory().getInterface()
                    : mdmInterfaceIn;

            // call the proper version of the send method
            mdmInterface.reportHardwareInfo(hardwareInfo);
            // mark that we actually did it.
            sent = true;

            // The cache is updated only after reportHardwareInfo returns; if sending throws, the
            // cache keeps the old value, so the next call sees a change and sends again.
            ServiceContainer.getInstance().getDeviceInfoCache().storeCachedValue(this, json);
        }

        return sent;

    }

    @Override
    public DeviceReporter.InfoType getInfoType() {
        // DeviceInfoCache switches on this fixed HARDWARE_INFO type to choose which profile slot
        // to read and write.
        return infoType;
    }
}
