package support;

/**
 * What a NavigationBarActivity screen is built from: its layout, its title, the help page its help
 * menu opens and whether it shows the navigation drawer.
 */
public class ScreenConfig {

    private int messageResId;
    private int titleResId;
    private String helpPath;
    private boolean navigation;

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    public int getMessageResId() {
        return messageResId;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public void setHelpPath(String helpPath) {
        this.helpPath = helpPath;
    }

    public String getHelpPath() {
        return helpPath;
    }

    public void setNavigationEnabled(boolean navigation) {
        this.navigation = navigation;
    }

    public boolean hasNavigation() {
        return navigation;
    }
}
