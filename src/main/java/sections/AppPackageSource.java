package sections;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDServiceProvider;
import com.solmetro.gd.GDServiceType;

import java.util.Set;

import launcherutil.ServiceLauncher;
import packages.SectionsProvider;

/**
 * The launch pad shows the apps that offer the GD launch service.
 */
public class AppPackageSource implements SectionsProvider {

    @Override
    public void loadPackages(Set<String> packageNames) {
        for (GDServiceProvider provider : GDAndroid.getInstance().getServiceProvidersFor(
                "com.solmetro.gdservice.launch", "1.0.0.0", GDServiceType.GD_SERVICE_TYPE_APPLICATION)) {
            String packageName = ServiceLauncher.getPackageAddress(provider);
            if (packageName != null) {
                packageNames.add(packageName);
            }
        }
    }
}
