package app.knox.policy;

import com.samsung.android.knox.container.KnoxConfigurationType;

import java.util.List;

/**
 * Logging pass-through to a Knox container configuration type, used to clone a base configuration and set the
 * container's password, biometric, data sync and home screen settings on the clone.
 */
public class KnoxConfigurationTypeWrapper extends BaseWrapper {

    private final KnoxConfigurationType delegate;

    public KnoxConfigurationTypeWrapper(KnoxConfigurationType delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_KnoxConfigurationType.";
    }

    public KnoxConfigurationType cloneConfiguration(String name) {
        log("clone. " + name);
        return delegate.clone(name);
    }

    public void setPasswordQuality(int quality) {
        log("setPasswordQuality. " + quality);
        delegate.setPasswordQuality(quality);
    }

    public void setPasswordMinimumLength(int length) {
        log("setPasswordMinimumLength. " + length);
        delegate.setPasswordMinimumLength(length);
    }

    public void setMaximumTimeToLock(int seconds) {
        log("setMaximumTimeToLock. " + seconds);
        delegate.setMaximumTimeToLock(seconds);
    }

    public void setMaximumCharacterSequenceLength(int length) {
        log("setMaximumCharacterSequenceLength. " + length);
        delegate.setMaximumCharacterSequenceLength(length);
    }

    public void setPasswordMinimumLowerCase(int count) {
        log("setPasswordMinimumLowerCase. " + count);
        delegate.setPasswordMinimumLowerCase(count);
    }

    public void setPasswordMinimumUpperCase(int count) {
        log("setPasswordMinimumUpperCase. " + count);
        delegate.setPasswordMinimumUpperCase(count);
    }

    public void setPasswordMinimumSymbols(int count) {
        log("setPasswordMinimumSymbols. " + count);
        delegate.setPasswordMinimumSymbols(count);
    }

    public void setPasswordMinimumNumeric(int count) {
        log("setPasswordMinimumNumeric. " + count);
        delegate.setPasswordMinimumNumeric(count);
    }

    public void enforceMultifactorAuthentication(boolean enforce) {
        log("enforceMultifactorAuthentication. " + enforce);
        delegate.enforceMultifactorAuthentication(enforce);
    }

    public void setBiometricAuthenticationEnabled(int type, boolean enable) {
        log("setBiometricAuthenticationEnabled. " + type + ", " + enable);
        delegate.setBiometricAuthenticationEnabled(type, enable);
    }

    public void setAllowChangeDataSyncPolicy(List<String> categories, String profile, boolean allow) {
        log("setAllowChangeDataSyncPolicy. " + categories + ", " + profile + ", " + allow);
        delegate.setAllowChangeDataSyncPolicy(categories, profile, allow);
    }

    public void setCustomHomeScreenWallpaper(String path) {
        log("setCustomHomeScreenWallpaper. " + path);
        delegate.setCustomHomeScreenWallpaper(path);
    }

    public void setContainerLayout(int layout) {
        log("setContainerLayout. " + layout);
        delegate.setContainerLayout(layout);
    }

    public void setCustomizedContainerEnabled(boolean enabled) {
        log("setCustomizedContainerEnabled. " + enabled);
        delegate.setCustomizedContainerEnabled(enabled);
    }

    /** The configuration as set, ready to be added to the container manager. */
    public KnoxConfigurationType build() {
        return delegate;
    }
}
