/*
 * Provider for setups where no MAC can be read: getMacAddress, and so getDeviceId, always return
 * null.
 */
package macaddress;

import android.content.Context;

public class NullMacProvider extends MacProviderBase {
    public NullMacProvider(Context context) {
        super(context);
    }

    @Override
    public String getMacAddress() {
        return null;
    }
}
