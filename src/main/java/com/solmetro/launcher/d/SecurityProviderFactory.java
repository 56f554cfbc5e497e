/*
 * Chooses the SecurityProvider to use. When CoachMarkDefaults.DEFAULT is set it returns the sample
 * singleton. When the analytics classes cannot be resolved it returns a shared provider that is
 * disabled and reports NONE. Otherwise each call builds a new BisSecurityProvider.
 */
package com.solmetro.launcher.d;

import analytics.AnalyticsManager;
import coachmark.CoachMarkDefaults;
import launcherutil.GdLogger;
import rating.Severity;
import report.SeverityReport;

public class SecurityProviderFactory {
    /**
     * Checks whether the Analytics library is on the class path by touching one of its classes.
     */
    private static boolean isAnalyticsAvailable() {
        try {
            // This unreachable branch lets the catch clause name the checked
            // ClassNotFoundException, which Java rejects when the try body cannot throw it.
            if (false) {
                throw new ClassNotFoundException();
            }
            // Loading the class literal forces the class to be resolved.
            Class<?> fixForReleases = AnalyticsManager.class;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return false;
        }
        return true;
    }

    /**
     * A shared, stateless fallback whose getSecurityStatusDetails2 returns null, so callers must
     * handle a missing report.
     */
    private static final SecurityProvider DISABLED_PROVIDER = new SecurityProvider() {

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public SeverityReport getSecurityStatusDetails2() {
            return null;
        }

        @Override
        public Severity getRiskLevel() {
            return Severity.NONE;
        }

    };

    public static SecurityProvider create() {
        if (CoachMarkDefaults.DEFAULT) {
            return SampleSecurityProvider.getInstance();
        }
        if (!isAnalyticsAvailable()) {
            GdLogger.logInfo(SecurityProviderFactory.class,
                    "No Analytics library found. BIS features are disabled.");
            return DISABLED_PROVIDER;
        }
        // Each call makes a new instance, which joins BisSecurityProvider's static instance list.
        return new BisSecurityProvider();
    }
}
