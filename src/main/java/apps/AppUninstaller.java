package apps;

public class AppUninstaller {
}
