package afwdevice;

import android.content.ComponentName;
import android.content.Context;

import core.DeviceRestrictions;

/**
 * Device restrictions of an Android Enterprise device owner (work space only, or full control up
 * to API 29), set through the admin component.
 */
public class AfwDeviceRestrictions implements DeviceRestrictions {

    public AfwDeviceRestrictions(Context context, ComponentName admin) {
    }
}
