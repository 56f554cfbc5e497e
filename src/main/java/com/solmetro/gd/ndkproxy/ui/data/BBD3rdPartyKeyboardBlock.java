package com.solmetro.gd.ndkproxy.ui.data;

/**
 * Texts of the third-party keyboard block screen, localized by the core.
 */
public class BBD3rdPartyKeyboardBlock {
    private String localizedTitle;
    private String localizedMessage;
    private String localizedBottomButton;

    public String getLocalizedTitle() {
        return localizedTitle;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public String getLocalizedBottomButton() {
        return localizedBottomButton;
    }
}
