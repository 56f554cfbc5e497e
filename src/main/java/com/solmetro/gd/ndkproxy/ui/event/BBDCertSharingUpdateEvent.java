/*
 * Wraps the result of a shared identity import in a UI update event whose type is always the
 * cert-sharing one.
 */
package com.solmetro.gd.ndkproxy.ui.event;

import com.solmetro.gd.ndkproxy.ui.GDIdentitySharedStoreHandler;

public class BBDCertSharingUpdateEvent extends BBDUIUpdateEvent {


    private GDIdentitySharedStoreHandler.IMPORT_SHARING_RESULT resultState;

    public BBDCertSharingUpdateEvent(GDIdentitySharedStoreHandler.IMPORT_SHARING_RESULT newState) {
        super(UIEventType.UI_UPDATE_CERT_SHARING_UI);
        resultState = newState;
    }

    public GDIdentitySharedStoreHandler.IMPORT_SHARING_RESULT getResultState() {
        return resultState;
    }

    @Override
    public String toString() {
        // Prints only the result state, not the event type set in the constructor.
        return "[state=" + resultState + "]";
    }
}
