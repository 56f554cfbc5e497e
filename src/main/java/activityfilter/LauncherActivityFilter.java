package activityfilter;

import android.app.Activity;

import com.solmetro.gd.GDIccReceivingActivity;
import com.solmetro.gd.pki.ui.CredentialDetailsActivity;
import com.solmetro.gd.pki.ui.CredentialsInAssignedProfileActivity;
import com.solmetro.gd.ui.GDInternalActivity;
import com.solmetro.launcher.LaunchPadActivity;
import com.solmetro.launcher.LauncherConfig;
import com.solmetro.launcher.bis.security_screen.view.SecurityStatusActivity;
import com.solmetro.launcher.certificates.certificates_screen.LauncherAssignedProfilesActivity;

import launcherutil.GdLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Decides whether an activity matches by checking it against a set of classes (and their subclasses).
 * This strategy works in two modes: inclusive and exclusive, passed to the constructor as LauncherConfig.FilterMode.
 * <p>
 * - if FilterMode.Exclusive is used - the default classes and the available analytics activities are added to the set,
 * and only activities of the classes in the set match;
 * - if FilterMode.Inclusive is used - all activities match except those of the given classes.
 */

public class LauncherActivityFilter implements ActivityFilter {

    /**
     * Classes added to the set in exclusive mode.
     */
    private static final Collection<Class> defaultExemptClasses = Collections
            .unmodifiableList(Arrays.asList(GDInternalActivity.class, GDIccReceivingActivity.class, LaunchPadActivity.class, SecurityStatusActivity.class,
                    LauncherAssignedProfilesActivity.class, CredentialDetailsActivity.class, CredentialsInAssignedProfileActivity.class));

    /**
     * Caller classes, plus the defaults and whichever analytics classes load, but those only in
     * exclusive mode.
     */
    private final Collection<Class> extraClasses = new ArrayList<>();
    private final boolean exclusive;

    public LauncherActivityFilter(Collection<Class> additionalClasses, LauncherConfig.FilterMode mode) {
        // A null collection adds nothing.
        if (additionalClasses != null) {
            extraClasses.addAll(additionalClasses);
        }
        if (mode == LauncherConfig.FilterMode.Exclusive) {
            extraClasses.addAll(defaultExemptClasses);
            // Analytics classes are looked up by name, so their absence at runtime only logs a
            // warning.
            extraClasses.addAll(loadSisClasses());
        }
        // Any mode other than Exclusive behaves as inclusive.
        this.exclusive = mode == LauncherConfig.FilterMode.Exclusive;
    }

    /**
     * Two separate try blocks: a missing class in the first block skips the rest of that block,
     * but the location-permission class is still tried.
     */
    private Collection<Class> loadSisClasses() {
        Collection<Class> sisClasses = new ArrayList<>();
        try {
            sisClasses.add(Class.forName("com.garrobex.analytics.analyticsengine.SIS.SISSettingsGDActivity"));
            sisClasses.add(Class.forName("com.garrobex.analytics.analyticsengine.location.permission.SISPrimerGDActivity"));
            sisClasses.add(Class.forName("com.garrobex.analytics.analyticsengine.location.permission.SISLearnMoreGDActivity"));
        } catch (ClassNotFoundException e) {
            // Warnings are tagged with LauncherConfig as the source class.
            GdLogger.logWarningTagged(LauncherConfig.class, "LAUNCHER_LIB", "SIS classes not present");
        }
        try {
            sisClasses.add(Class.forName("com.garrobex.analytics.analyticsengine.location.permission.LocationPermissionAndSettingsGDActivity"));
        } catch (ClassNotFoundException e1) {
            GdLogger.logWarningTagged(LauncherConfig.class, "LAUNCHER_LIB", "Analytics class LocationPermissionAndSettingsGDActivity not present");
        }
        return sisClasses;
    }

    @Override
    public boolean matches(Activity activity) {
        for (Class clazz : extraClasses) {
            // isAssignableFrom makes subclasses match too; for example, a subclass of
            // LaunchPadActivity returns true in exclusive mode and false in inclusive mode.
            if (clazz.isAssignableFrom(activity.getClass())) {
                return exclusive;
            }
        }
        // No listed class matched: false in exclusive mode, true in inclusive mode.
        return !exclusive;
    }
}
