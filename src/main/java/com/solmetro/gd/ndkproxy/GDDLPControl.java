package com.solmetro.gd.ndkproxy;

/**
 * Data leakage prevention (DLP) settings of the GD runtime.
 */
public final class GDDLPControl {
    private static final GDDLPControl instance = new GDDLPControl();

    private GDDLPControl() {
    }

    public static GDDLPControl getInstance() {
        return instance;
    }

    /**
     * The setting that blocks third-party keyboards, held by GDDLPKeyboardDetectionControl.
     */
    public GDDLPKeyboardDetectionControl getPreventAndroid3rdPartyKeyboards() {
        return GDDLPKeyboardDetectionControl.getInstance();
    }
}
