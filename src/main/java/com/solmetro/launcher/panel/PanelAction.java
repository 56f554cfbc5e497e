/*
 * Names two panel actions, each carrying a lowercase string label.
 */
package com.solmetro.launcher.panel;

public enum PanelAction {
    SEARCH("search"),
    MOVE_OUTSIDE("move_outside");

    String label;

    PanelAction(String label) {
        this.label = label;
    }

}
