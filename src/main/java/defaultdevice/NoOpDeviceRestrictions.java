package defaultdevice;

import core.DeviceRestrictions;

/**
 * Device restrictions of the activation types that cannot restrict the device: nothing is set.
 */
public class NoOpDeviceRestrictions implements DeviceRestrictions {

    @Override
    public void setForceOverrideApn(boolean forceOverride) {
    }
}
