package deviceinfo;

import app.device2.NetworkException;

import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.BdmiException;

/**
 * One kind of device information that the client reports to the management server.
 */
public interface DeviceReporter {

    enum InfoType {
        SOFTWARE_INFO,
        HARDWARE_INFO,
        DEVICE_CAPABILITIES,
        DEVICE_STATUS,
        APPLICATION_INFO,
        NOTIFICATION_REGISTRATION
    }

    InfoType getInfoType();

    /**
     * Collects the information and sends it when it differs from what was sent last.
     *
     * @return true if it was sent
     */
    boolean reportIfChanged(MDMInterface mdmInterface) throws NetworkException, BdmiException;
}
