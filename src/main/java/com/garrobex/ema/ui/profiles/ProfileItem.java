/*
 * Holds the data for one row of the profiles list, which ProfileItemsAdapter reads to decide which
 * widgets to show and how to fill them. Each constructor sets only the fields one kind of row uses
 * and leaves the rest at false or null. No field is changed after construction. A null itemType,
 * left by the constructors without that parameter, makes the adapter hide the third message.
 */
package com.garrobex.ema.ui.profiles;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ProfileItem {

    private Drawable icon;
    private String firstMessage;
    private String secondMessage;
    private String thirdMessage;
    private String disabledMessage;
    /**
     * Marks a switch row whose switch is disabled; the adapter then shows disabledMessage instead
     * of thirdMessage.
     */
    private boolean error;
    private boolean checked;
    private String buttonText;
    /**
     * For button rows, true makes the adapter leave the third message and the configure button as
     * they already are.
     */
    private boolean flagged;
    private View.OnClickListener clickListener;
    private ProfileItemsAdapter.ItemType itemType;
    private boolean buttonHidden;
    /**
     * Keeps a checked switch disabled; it has no effect on unchecked or error rows.
     */
    private boolean switchLocked;
    private boolean hasArrow;
    private boolean highlighted;


    public ProfileItemsAdapter.ItemType getItemType() {
        return itemType;
    }

    public boolean isButtonHidden() {
        return buttonHidden;
    }

    /**
     * Switch rows: error, checked and switchLocked decide whether the adapter enables the switch
     * and which message it shows below it.
     */
    public ProfileItem(Drawable icon, String firstMessage, String secondMessage, String thirdMessage, String disabledMessage, boolean error, boolean checked, View.OnClickListener clickListener, ProfileItemsAdapter.ItemType itemType, boolean switchLocked) {
        this.icon = icon;
        this.firstMessage = firstMessage;
        this.secondMessage = secondMessage;
        this.thirdMessage = thirdMessage;
        this.disabledMessage = disabledMessage;
        this.error = error;
        this.checked = checked;
        this.itemType = itemType;
        this.clickListener = clickListener;
        this.switchLocked = switchLocked;
    }

    public ProfileItem(Drawable icon, String firstMessage, String secondMessage, String thirdMessage, boolean highlighted, boolean hasArrow, ProfileItemsAdapter.ItemType itemType) {
        this.icon = icon;
        this.firstMessage = firstMessage;
        this.secondMessage = secondMessage;
        this.hasArrow = hasArrow;
        this.thirdMessage = thirdMessage;
        this.highlighted = highlighted;
        this.itemType = itemType;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isSwitchLocked() {
        return switchLocked;
    }


    public ProfileItem(Drawable icon, String firstMessage, String secondMessage, boolean hasArrow) {
        this.icon = icon;
        this.firstMessage = firstMessage;
        this.secondMessage = secondMessage;
        this.hasArrow = hasArrow;
    }

    public ProfileItem(Drawable icon, String firstMessage, String secondMessage, String thirdMessage, boolean flagged, boolean buttonHidden, boolean highlighted, View.OnClickListener clickListener, ProfileItemsAdapter.ItemType itemType) {
        this.icon = icon;
        this.firstMessage = firstMessage;
        this.secondMessage = secondMessage;
        this.thirdMessage = thirdMessage;
        this.flagged = flagged;
        this.buttonHidden = buttonHidden;
        this.highlighted = highlighted;
        this.clickListener = clickListener;
        this.itemType = itemType;
    }

    public String getFirstMessage() {
        return firstMessage;
    }

    public String getThirdMessage() {
        return thirdMessage;
    }

    /**
     * Button-only rows, with no icon or messages. hasArrow is a Boolean, so passing null throws
     * NullPointerException when it is unboxed.
     */
    public ProfileItem(Boolean hasArrow, View.OnClickListener clickListener, String buttonText, ProfileItemsAdapter.ItemType itemType) {
        this.hasArrow = hasArrow;
        this.clickListener = clickListener;
        this.buttonText = buttonText;
        this.itemType = itemType;
    }

    public boolean isError() {
        return error;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getDisabledMessage() {
        return disabledMessage;
    }

    public String getButtonText() {
        return buttonText;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Plain two-line row with no icon, item type or listener.
     */
    public ProfileItem(String firstMessage, String secondMessage) {
        this.firstMessage = firstMessage;
        this.secondMessage = secondMessage;
        this.hasArrow = false;
    }

    public ProfileItem(String firstMessage, String secondMessage, boolean highlighted) {
        this(firstMessage, secondMessage);

        this.highlighted = highlighted;
    }

    public String getSecondMessage() {
        return secondMessage;
    }

    public boolean hasArrow() {
        return hasArrow;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
}
