package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.app.admin.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ProxyInfo;
import android.os.UserManager;
import android.telephony.data.ApnSetting;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part of the device policy service, where Robolectric keeps nothing: the cross-profile intent filters an
 * owner adds, with their flags, as Android keeps them to forward a matching intent between a work profile and its
 * parent user; the packages denied metered data (Android answers a list, empty until set); a managed profile's view of
 * its parent user's policies, where the profile's owner is an admin (Robolectric makes none); the CA certificates, key
 * pairs and override APNs (each given an id from 1) an owner installs, and its recommended global proxy; a wipe in a
 * managed profile removes it, as Android removes the profile's user (the start's work profile ends its process there).
 */
@Implements(DevicePolicyManager.class)
public class HostDevicePolicyManager extends ShadowDevicePolicyManager {
    private final Map<IntentFilter, Integer> crossProfileFilters = new LinkedHashMap<>();
    private List<String> meteredDataDisabled = new ArrayList<>();
    private DevicePolicyManager parentProfile;
    private final List<byte[]> caCerts = new ArrayList<>();
    private final Set<String> keyPairAliases = new LinkedHashSet<>();
    private final Map<Integer, ApnSetting> overrideApns = new LinkedHashMap<>();
    private int lastApnId;
    private ProxyInfo recommendedGlobalProxy;
    /** Set in the start's work profile (a managed profile): what the profile's removal does there. */
    public static Runnable profileRemoved;

    @Implementation
    @Override
    protected void wipeData(int flags) {
        super.wipeData(flags);
        if (profileRemoved != null) {
            profileRemoved.run();
        }
    }

    @Implementation
    protected void wipeData(int flags, CharSequence reason) {
        wipeData(flags);
    }

    @Implementation
    protected DevicePolicyManager getParentProfileInstance(ComponentName admin) {
        Context context = RuntimeEnvironment.getApplication();
        if (!context.getSystemService(UserManager.class).isManagedProfile()) {
            throw new SecurityException("The current user does not have a parent profile.");
        }
        if (parentProfile == null) {
            parentProfile = ReflectionHelpers.callConstructor(DevicePolicyManager.class, ClassParameter.from(Context.class, context),
                    ClassParameter.from(IDevicePolicyManager.class, null), ClassParameter.from(boolean.class, true));
            shadowOf(parentProfile).setActiveAdmin(admin);
            // The shadow takes its context only from the two-argument constructors (lockNow reads it).
            ReflectionHelpers.setField(shadowOf(parentProfile), "context", context);
        }
        return parentProfile;
    }

    @Implementation
    protected List<String> setMeteredDataDisabledPackages(ComponentName admin, List<String> packageNames) {
        meteredDataDisabled = new ArrayList<>(packageNames);
        return new ArrayList<>();
    }

    @Implementation
    protected List<String> getMeteredDataDisabledPackages(ComponentName admin) {
        return new ArrayList<>(meteredDataDisabled);
    }

    @Implementation
    protected void addCrossProfileIntentFilter(ComponentName admin, IntentFilter filter, int flags) {
        crossProfileFilters.put(filter, flags);
    }

    @Implementation
    protected void clearCrossProfileIntentFilters(ComponentName admin) {
        crossProfileFilters.clear();
    }

    /** The filters added with that flag (FLAG_MANAGED_CAN_ACCESS_PARENT, FLAG_PARENT_CAN_ACCESS_MANAGED). */
    public List<IntentFilter> getCrossProfileIntentFilters(int flag) {
        List<IntentFilter> filters = new ArrayList<>();
        crossProfileFilters.forEach((filter, flags) -> {
            if ((flags & flag) != 0) {
                filters.add(filter);
            }
        });
        return filters;
    }

    @Implementation
    protected boolean installCaCert(ComponentName admin, byte[] certBuffer) {
        if (!hasCaCertInstalled(admin, certBuffer)) {
            caCerts.add(certBuffer.clone());
        }
        return true;
    }

    @Implementation
    protected void uninstallCaCert(ComponentName admin, byte[] certBuffer) {
        caCerts.removeIf(cert -> Arrays.equals(cert, certBuffer));
    }

    @Implementation
    protected boolean hasCaCertInstalled(ComponentName admin, byte[] certBuffer) {
        return caCerts.stream().anyMatch(cert -> Arrays.equals(cert, certBuffer));
    }

    @Implementation
    protected List<byte[]> getInstalledCaCerts(ComponentName admin) {
        return new ArrayList<>(caCerts);
    }

    @Implementation
    protected void uninstallAllUserCaCerts(ComponentName admin) {
        caCerts.clear();
    }

    @Implementation
    protected boolean installKeyPair(ComponentName admin, PrivateKey privKey, Certificate[] certs, String alias, int flags) {
        keyPairAliases.add(alias);
        return true;
    }

    @Implementation
    protected boolean removeKeyPair(ComponentName admin, String alias) {
        return keyPairAliases.remove(alias);
    }

    @Implementation
    protected int addOverrideApn(ComponentName admin, ApnSetting apnSetting) {
        ReflectionHelpers.setField(apnSetting, "mId", ++lastApnId);
        overrideApns.put(lastApnId, apnSetting);
        return lastApnId;
    }

    @Implementation
    protected boolean updateOverrideApn(ComponentName admin, int apnId, ApnSetting apnSetting) {
        if (!overrideApns.containsKey(apnId)) {
            return false;
        }
        ReflectionHelpers.setField(apnSetting, "mId", apnId);
        overrideApns.put(apnId, apnSetting);
        return true;
    }

    @Implementation
    protected boolean removeOverrideApn(ComponentName admin, int apnId) {
        return overrideApns.remove(apnId) != null;
    }

    @Implementation
    protected List<ApnSetting> getOverrideApns(ComponentName admin) {
        return new ArrayList<>(overrideApns.values());
    }

    @Implementation
    protected void setRecommendedGlobalProxy(ComponentName admin, ProxyInfo proxyInfo) {
        recommendedGlobalProxy = proxyInfo;
    }

    /** The recommended global proxy the owner set, null when none or cleared. */
    public ProxyInfo getRecommendedGlobalProxy() {
        return recommendedGlobalProxy;
    }
}
