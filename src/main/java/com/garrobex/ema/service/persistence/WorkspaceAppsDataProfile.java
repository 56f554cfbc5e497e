/*
 * A profile holding two comma-separated lists in its parameter map: disabled apps and workspace
 * states. Getters split the stored text on commas, and setters join lists back with the same
 * separator. setWorkspaceState(String) reads the current states, appends the new one if it is
 * absent, and writes the whole list back.
 */
package com.garrobex.ema.service.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class WorkspaceAppsDataProfile extends Profile {
    private static final String DISABLED_APPS_LIST_KEY = "DisabledApps";

    private static final String WORKSPACE_STATE_KEY = "WorkspaceState";

    private static final String SEPARATOR = ",";

    public WorkspaceAppsDataProfile(int id, String name, String signature,
            Map<String, String> parameters) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }

    public WorkspaceAppsDataProfile(String name) {
        super(name, DbEnum.WORKSPACE_APP_DATA);
    }

    /**
     * A missing or empty value gives an empty ArrayList. Otherwise Arrays.asList returns a
     * fixed-size list that callers cannot add to. split drops trailing empty strings, so "a,b,"
     * gives [a, b].
     */
    public List<String> getDisabledApplications() {
        String value = parameters.get(DISABLED_APPS_LIST_KEY);
        if (StringUtils.isEmpty(value)) {
            return new ArrayList<>();
        } else {
            return Arrays.asList(value.split(SEPARATOR));
        }

    }

    public List<String> getWorkspaceState() {
        String value = parameters.get(WORKSPACE_STATE_KEY);
        if (StringUtils.isEmpty(value)) {
            return new ArrayList<>();
        } else {
            // Builds a new list through a stream, and the String overload of setWorkspaceState
            // appends to it.
            return Arrays.stream(value.split(SEPARATOR)).collect(Collectors.toList());
        }
    }

    public void setDisabledApplications(List<String> list) {
        String value;

        // An empty list stores "", which the getter turns back into an empty list. An item
        // containing a comma comes back as two items on read.
        if (list.isEmpty()) {
            value = StringUtils.EMPTY;
        } else {
            StringBuilder listDescription = new StringBuilder(list.get(0));

            for (int i = 1; i < list.size(); i++) {
                listDescription.append(SEPARATOR);
                listDescription.append(list.get(i));
            }
            value = listDescription.toString();
        }

        parameters.put(DISABLED_APPS_LIST_KEY, value);
    }

    public void setWorkspaceState(String state) {
        List<String> currentStates = getWorkspaceState();
        // Duplicates are skipped: current [a, b] plus "b" stays "a,b", and plus "c" becomes
        // "a,b,c".
        if (!currentStates.contains(state)) {
            currentStates.add(state);
        }
        setWorkspaceState(currentStates);
    }

    public void setWorkspaceState(List<String> list) {
        String value;

        if (list.isEmpty()) {
            value = StringUtils.EMPTY;
        } else {
            // Gives the same text as the manual join in setDisabledApplications: [x, y] becomes
            // "x,y".
            value = String.join(SEPARATOR, list);
        }

        parameters.put(WORKSPACE_STATE_KEY, value);
    }
}
