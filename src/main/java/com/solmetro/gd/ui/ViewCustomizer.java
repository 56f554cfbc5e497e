package com.solmetro.gd.ui;

/**
 * Supplies the customization the GD screens are drawn with.
 */
public interface ViewCustomizer {
    GDCustomizedUI getGDCustomizedUI();
}
