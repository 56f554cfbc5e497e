package com.samsung.android.knox.log;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the Samsung Knox SDK's AuditLogRulesInfo on a device that has no Knox: the audit log filter
// (outcome, severity, groups, kernel logs), held as set.
public class AuditLogRulesInfo {

    private int outcomeRule;
    private int severityRule;
    private List<Integer> groupsRule = new ArrayList<>();
    private boolean kernelLogsEnabled;

    public int getOutcomeRule() {
        return outcomeRule;
    }

    public void setOutcomeRule(int outcomeRule) {
        this.outcomeRule = outcomeRule;
    }

    public int getSeverityRule() {
        return severityRule;
    }

    public void setSeverityRule(int severityRule) {
        this.severityRule = severityRule;
    }

    public List<Integer> getGroupsRule() {
        return groupsRule;
    }

    public void setGroupsRule(List<Integer> groupsRule) {
        this.groupsRule = groupsRule;
    }

    public boolean isKernelLogsEnabled() {
        return kernelLogsEnabled;
    }

    public void setKernelLogsEnabled(boolean kernelLogsEnabled) {
        this.kernelLogsEnabled = kernelLogsEnabled;
    }
}
