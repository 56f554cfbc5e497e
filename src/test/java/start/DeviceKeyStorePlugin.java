package start;

import java.security.Security;

import keystore.MemoryAndroidKeyStore;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part: installs the device's key store stand-in (a fresh, empty one) before Robolectric creates the
 * Application, for the start command and every test, as a device holds its key store before the app starts.
 */
public final class DeviceKeyStorePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new MemoryAndroidKeyStore(), 1);
    }
}
