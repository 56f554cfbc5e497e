/*
 * Forwards lock-screen wallpaper and message calls to a caller-supplied LockscreenOverlay, logging
 * each call first.
 */
package app.knox.policy;

import com.samsung.android.knox.lockscreen.LockscreenOverlay;

public class LockscreenOverlayWrapper extends KnoxPolicyWrapper {

    private final LockscreenOverlay lockscreenOverlay;

    public LockscreenOverlayWrapper(LockscreenOverlay lockscreenOverlay) {
        this.lockscreenOverlay = lockscreenOverlay;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_LockscreenOverlay.";
    }

    /**
     * Returns the overlay's int result code unchanged, and the wallpaper path is written into the
     * debug line.
     */
    public int setWallpaper(String path) {
        logCall("setWallpaper. " + path);
        return lockscreenOverlay.setWallpaper(path);
    }

    public void resetWallpaper() {
        logCall("resetWallpaper()");
        lockscreenOverlay.resetWallpaper();
    }

    public String getCurrentLockScreenString() {
        logCall("getCurrentLockScreenString()");
        return lockscreenOverlay.getCurrentLockScreenString();
    }

    /**
     * The full message text goes into the debug log before the overlay call.
     */
    public boolean changeLockScreenString(String message) {
        logCall("changeLockScreenString. " + message);
        return lockscreenOverlay.changeLockScreenString(message);
    }
}
