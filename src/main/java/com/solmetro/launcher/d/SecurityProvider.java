/*
 * A base class for risk sources. Subclasses supply the enabled state, a detailed report and the
 * current level, while this class keeps the listener list and passes level changes to it.
 */
package com.solmetro.launcher.d;

import rating.Severity;
import report.SeverityReport;

import java.util.LinkedList;
import java.util.List;

public abstract class SecurityProvider {

    public interface RiskListener {
        void onRiskLevelChanged(Severity level);
    }

    private final List<RiskListener> listeners = new LinkedList<>();

    public abstract boolean isEnabled();

    public void addListener(RiskListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RiskListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called synchronously, in the order they were added, on the caller's thread.
     */
    void notifyListeners(Severity riskLevel) {
        for (RiskListener listener : listeners) {
            listener.onRiskLevelChanged(riskLevel);
        }
    }

    public abstract SeverityReport getSecurityStatusDetails2();

    public abstract Severity getRiskLevel();

}
