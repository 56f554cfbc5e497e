package com.solmetro.launcher.d;

import android.os.Handler;

import risk.RiskLevel;
import report.SecurityReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class SampleSecurityProvider extends SecurityProvider {
    /**
     * Created lazily on the first getInstance() call and shared afterwards.
     */
    private static SampleSecurityProvider instance;

    private RiskLevel riskLevel;
    private int index;
    /**
     * Canned reports returned by getSecurityStatusDetails2() at position index. The first report
     * carries no entries.
     */
    private List<SecurityReport> reports;

    private SampleSecurityProvider() {
        new Handler();
        new Random();
        Date now = new Date();
        // The sample always starts at NONE and index 0.
        riskLevel = RiskLevel.NONE;
        index = 0;
        reports = new ArrayList<>();
        reports.add(new SecurityReport(now, null));
        reports.add(createReport(now, RiskLevel.LOW, RiskLevel.LOW));
        reports.add(createReport(now, RiskLevel.LOW, RiskLevel.HIGH));
        reports.add(createReport(now, RiskLevel.MEDIUM, RiskLevel.LOW));
        reports.add(createReport(now, RiskLevel.MEDIUM, RiskLevel.HIGH));
        reports.add(createReport(now, RiskLevel.HIGH, RiskLevel.MEDIUM));
        reports.add(createReport(now, RiskLevel.MEDIUM, RiskLevel.MEDIUM));
        reports.add(createReport(now, RiskLevel.HIGH, RiskLevel.HIGH));
    }

    public static SampleSecurityProvider getInstance() {
        if (instance == null) {
            instance = new SampleSecurityProvider();
        }
        return instance;
    }

    /**
     * Puts the location under slot 1 and the behavior under slot 0, each with a matching severity
     * and setting-key entry.
     */
    private static SecurityReport createReport(Date now, RiskLevel location, RiskLevel behavior) {
        return new SecurityReport(now, "http://www.report.url.here").
                putSeverity(1, location).putEntry(1, "geozone_location", location).
                putSeverity(0, behavior).putEntry(0, "identity_behavioral", behavior);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public SecurityReport getSecurityStatusDetails2() {
        return reports.get(index);
    }

    @Override
    public RiskLevel getRiskLevel() {
        return riskLevel;
    }
}
