package com.solmetro.gd.ndkproxy.ui.event;

import android.app.Activity;
import android.app.AlertDialog;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.ui.GDODetection;

/**
 * Delivers UI update events to the screen in the foreground.
 */
public final class BBDUIEventManager {

    /**
     * An overlay detection is shown as a dialog over the given activity; without one the event is
     * dropped.
     */
    public static void sendUpdateEvent(final BBDUIUpdateEvent event, final Activity currentUI) {
        if (currentUI == null) {
            GDLog.DBGPRINTF(13, "BBDUIEventManager: no UI for event " + event.getType() + "\n");
            return;
        }
        if (event.getType() == UIEventType.UI_OVERLAY_DETECTED && event instanceof BBDUIDialogEvent) {
            final BBDUIDialogEvent dialogEvent = (BBDUIDialogEvent) event;
            currentUI.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GDODetection.DialogActions actions = GDODetection.getDialogActions(currentUI);
                    new AlertDialog.Builder(currentUI)
                            .setTitle(dialogEvent.getTitle())
                            .setMessage(dialogEvent.getText())
                            .setPositiveButton(dialogEvent.getPositiveButtonCaption(), actions.getSettingsAction())
                            .setNegativeButton(dialogEvent.getNegativeButtonCaption(), actions.getOkAction())
                            .setCancelable(false)
                            .show();
                }
            });
        }
    }
}
