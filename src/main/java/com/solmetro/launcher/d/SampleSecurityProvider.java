/*
 * A lazily created singleton that supplies fixed sample data: it is always enabled, reports NONE
 * as its level and returns one of eight prebuilt reports, chosen by an index. The first report has
 * no entries. Each of the others pairs a geozone severity and a behavioral severity, built at
 * construction with the same timestamp. The index starts at 0, so the empty report is the one
 * returned.
 */
package com.solmetro.launcher.d;

import android.os.Handler;

import rating.Severity;
import report.SeverityReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class SampleSecurityProvider extends SecurityProvider {
    private static SampleSecurityProvider instance;

    private Severity riskLevel;
    private int index;
    private List<SeverityReport> reports;

    private SampleSecurityProvider() {
        new Handler();
        new Random();
        Date now = new Date();
        riskLevel = Severity.NONE;
        index = 0;
        reports = new ArrayList<>();
        reports.add(new SeverityReport(now, null));
        reports.add(createReport(now, Severity.LOW, Severity.LOW));
        reports.add(createReport(now, Severity.LOW, Severity.HIGH));
        reports.add(createReport(now, Severity.MEDIUM, Severity.LOW));
        reports.add(createReport(now, Severity.MEDIUM, Severity.HIGH));
        reports.add(createReport(now, Severity.HIGH, Severity.MEDIUM));
        reports.add(createReport(now, Severity.MEDIUM, Severity.MEDIUM));
        reports.add(createReport(now, Severity.HIGH, Severity.HIGH));
    }

    public static SampleSecurityProvider getInstance() {
        if (instance == null) {
            instance = new SampleSecurityProvider();
        }
        return instance;
    }

    private static SeverityReport createReport(Date now, Severity location, Severity behavior) {
        // Geozone is filed under priority 1 and behavioral under priority 0, the reverse of
        // BisSecurityProvider's priorities.
        return new SeverityReport(now, "http://www.report.url.here").
                putSeverity(1, location).addEntry(1, "geozone_location", location).
                putSeverity(0, behavior).addEntry(0, "identity_behavioral", behavior);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public SeverityReport getSecurityStatusDetails2() {
        // Index 0 selects the empty report added first in the constructor.
        return reports.get(index);
    }

    @Override
    public Severity getRiskLevel() {
        return riskLevel;
    }
}
