// Stand-in for a device maker's platform SDK (rugged devices such as the "jet" and "vm300" that
// DialogHelper.isSpecialDevice names): its PlatformManager hands out a UI manager whose status bar
// can be shown or hidden. Without such a device the status bar is left as the system has it.
package platform;

public class PlatformManager {

    private static final PlatformManager INSTANCE = new PlatformManager();

    public static PlatformManager getInstance() {
        return INSTANCE;
    }

    public UiManager getUiManager() {
        return new UiManager();
    }

    public static class UiManager {

        public StatusBar getStatusBar() {
            return new StatusBar();
        }
    }

    public static class StatusBar {

        public void setVisibility(Object owner, int visibility) {
        }
    }
}
