package com.solmetro.gd.widget;

/**
 * Editing actions a GD text widget can switch off with setEditActionEnabled.
 */
public enum EditAction {
    CUT,
    COPY,
    PASTE
}
