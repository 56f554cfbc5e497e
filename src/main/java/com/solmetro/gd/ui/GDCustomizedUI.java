package com.solmetro.gd.ui;

/**
 * The customization of the GD screens: a custom color, or none.
 */
public class GDCustomizedUI {
    private Integer customUIColor;

    public boolean isUICustomized() {
        return customUIColor != null;
    }

    public Integer getCustomUIColor() {
        return customUIColor;
    }
}
