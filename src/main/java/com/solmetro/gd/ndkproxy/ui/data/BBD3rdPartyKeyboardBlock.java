package com.solmetro.gd.ndkproxy.ui.data;

/**
 * Texts of the third-party keyboard block screen, localized by the core.
 */
public class BBD3rdPartyKeyboardBlock {
    private final String localizedTitle;
    private final String localizedMessage;
    private final String localizedBottomButton;

    public BBD3rdPartyKeyboardBlock(String localizedTitle, String localizedMessage, String localizedBottomButton) {
        this.localizedTitle = localizedTitle;
        this.localizedMessage = localizedMessage;
        this.localizedBottomButton = localizedBottomButton;
    }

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
