package com.solmetro.gd.ndkproxy.ui.event;

public class BBDUIEventBuilder {

    private final BBDUIDialogEvent mEvent;

    public BBDUIEventBuilder(UIEventType type) {
        mEvent = new BBDUIDialogEvent(type);
    }

    public BBDUIDialogEvent build() {
        return mEvent;
    }

    public BBDUIEventBuilder successful(boolean successful) {
        mEvent.setSuccessful(successful);
        return this;
    }

    public BBDUIEventBuilder addTitle(String title) {
        mEvent.setTitle(title);
        return this;
    }

    public BBDUIEventBuilder addText(String text) {
        mEvent.setText(text);
        return this;
    }

    public BBDUIEventBuilder addPositiveButtonCaption(String caption) {
        mEvent.setPositiveButtonCaption(caption);
        return this;
    }

    public BBDUIEventBuilder addNegativeButtonCaption(String caption) {
        mEvent.setNegativeButtonCaption(caption);
        return this;
    }
}
