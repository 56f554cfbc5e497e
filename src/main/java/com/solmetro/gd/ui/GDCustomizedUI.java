package com.solmetro.gd.ui;

/**
 * The customization of the GD screens: a custom color, or none.
 */
public class GDCustomizedUI {
    private final Integer customUIColor;

    /**
     * @param customUIColor The custom color, or null for the default look.
     */
    public GDCustomizedUI(Integer customUIColor) {
        this.customUIColor = customUIColor;
    }

    public boolean isUICustomized() {
        return customUIColor != null;
    }

    public Integer getCustomUIColor() {
        return customUIColor;
    }
}
