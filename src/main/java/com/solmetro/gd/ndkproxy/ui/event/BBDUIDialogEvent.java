package com.solmetro.gd.ndkproxy.ui.event;

/**
 * A UI update event shown as a dialog: title, text and the two button captions.
 */
public class BBDUIDialogEvent extends BBDUIUpdateEvent {
    private String title;
    private String text;
    private String positiveButtonCaption;
    private String negativeButtonCaption;

    public BBDUIDialogEvent(UIEventType type) {
        super(type);
    }

    void setSuccessful(boolean successful) {
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
    }

    public String getPositiveButtonCaption() {
        return positiveButtonCaption;
    }

    void setPositiveButtonCaption(String positiveButtonCaption) {
        this.positiveButtonCaption = positiveButtonCaption;
    }

    public String getNegativeButtonCaption() {
        return negativeButtonCaption;
    }

    void setNegativeButtonCaption(String negativeButtonCaption) {
        this.negativeButtonCaption = negativeButtonCaption;
    }
}
