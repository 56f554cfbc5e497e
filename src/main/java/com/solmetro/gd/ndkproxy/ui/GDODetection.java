/*
 * Watches touches on registered views for signs that another window covers the app, and raises an
 * overlay warning when native code has detection enabled. A single lazily created instance holds
 * the state. addFilterView routes each view's touches to onTouch, which acts only while detection
 * is both enabled and requested. When the obscured state changes, filterDetection sends the
 * warning event. Both dialog buttons clear the detected state, so the next obscured touch counts
 * as a change again.
 */
package com.solmetro.gd.ndkproxy.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.ui.event.BBDUIEventBuilder;
import com.solmetro.gd.ndkproxy.ui.event.BBDUIEventManager;
import com.solmetro.gd.ndkproxy.ui.event.UIEventType;
import com.solmetro.gd.storage.StringConcat;
import com.solmetro.gd.text.TextConcat;
import com.solmetro.gd.utils.GDLocalizer;

public final class GDODetection {
    private static final String TAG = "GOVE";

    /**
     * Click handlers for the overlay warning dialog. Each one first clears the singleton's
     * detected state and then dismisses the dialog; the settings handler also opens the system
     * screen for managing overlay permission.
     */
    public static class DialogActions {
        final DialogInterface.OnClickListener okListener;
        final DialogInterface.OnClickListener settingsListener;

        DialogActions(Context context) {
            this.settingsListener = (di, which) -> {
                GDODetection.getInstance().resetDetection();
                di.dismiss();
                context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
            };
            this.okListener = (di, which) -> {
                GDODetection.getInstance().resetDetection();
                di.dismiss();
            };
        }

        public DialogInterface.OnClickListener getOkAction() {
            return this.okListener;
        }

        public DialogInterface.OnClickListener getSettingsAction() {
            return this.settingsListener;
        }
    }

    private static GDODetection g_instance = null;
    /**
     * Obscured state of the last touch that was acted on; onTouch reacts only when a touch differs
     * from it.
     */
    private boolean m_isDetectedBefore = false;
    private boolean m_isDetectionEnabled = false;
    private boolean m_isDetected = false;
    /**
     * Set by requestDetection and cleared by resetRequestDetection; while false, onTouch ignores
     * every touch.
     */
    private boolean m_isRequested = false;

    /**
     * Reads the native status once at creation. Because m_isDetected starts false, no dialog can
     * appear here even if detection turns out to be enabled.
     */
    private GDODetection() {
        getDetectionStatus();
    }

    /**
     * Shows the warning only when an overlay has been seen and detection is enabled; a cleared
     * detection passes through silently.
     */
    private void filterDetection() {
        GDLog.DBGPRINTF(16, "GOVE", "filterDetection isDetected:" + this.m_isDetected + "\n");
        if (this.m_isDetected && isEnabled()) {
            showDialog();
        }
    }

    public static GDODetection.DialogActions getDialogActions(Context context) {
        return new GDODetection.DialogActions(context);
    }

    /**
     * Creates the one instance on first call, under the class lock, so concurrent first calls
     * cannot build two.
     */
    public static synchronized GDODetection getInstance() {
        GDODetection gDODetection;
        synchronized (GDODetection.class) {
            if (g_instance == null) {
                GDLog.DBGPRINTF(16, "GOVE", "create inst\n");
                g_instance = new GDODetection();
            }
            gDODetection = g_instance;
        }
        return gDODetection;
    }

    private boolean isDetectionRequested() {
        return this.m_isRequested;
    }

    /**
     * Re-checks detection only when the enabled flag flips. Enabling it after an overlay was
     * already seen shows the dialog at once.
     */
    private synchronized boolean setUpdateStatus() {
        boolean newStatus = getStatus();
        GDLog.DBGPRINTF(16, "GOVE", "setUpdateStatus newStatus:" + newStatus + " \n");
        if (newStatus != this.m_isDetectionEnabled) {
            GDLog.DBGPRINTF(16, "GOVE", "newStatus:" + newStatus + "\n");
            this.m_isDetectionEnabled = newStatus;
            filterDetection();
        }
        return newStatus;
    }

    /**
     * Replaces any touch listener the view already had; the uri is used only in log lines.
     */
    public void addFilterView(String uri, View v) {
        GDLog.DBGPRINTF(16, "GOVE", TextConcat.concat("addFilter for:", uri, "\n"));
        v.setOnTouchListener((v1, event) -> {
            GDLog.DBGPRINTF(16, "GOVE", StringConcat.concat(uri, " onTouch\n"));
            return onTouch(event);
        });
    }

    public boolean getDetectionStatus() {
        return setUpdateStatus();
    }

    native boolean getStatus();

    public boolean isEnabled() {
        GDLog.DBGPRINTF(16, "GOVE", "isEnabled:" + this.m_isDetectionEnabled + " isRequested:" + this.m_isRequested + "\n");
        return this.m_isDetectionEnabled;
    }

    public boolean onTouch(MotionEvent event) {
        boolean result = false;
        if (isEnabled() && isDetectionRequested()) {
            // Bit 1 and bit 2 are MotionEvent's flags for fully and partly obscured windows.
            // Example: flags 1 with m_isDetectedBefore false sets d true, shows the dialog and
            // returns true, which consumes that touch. A repeat obscured touch changes nothing and
            // returns false. A later touch with flags 0 clears the detection and is also consumed.
            boolean op = (event.getFlags() & 2) != 0;
            boolean o = (event.getFlags() & 1) != 0;
            boolean d = o || op;
            GDLog.DBGPRINTF(16, "GOVE", "onTouch flag:" + event.getFlags() + " op:" + op + " o:" + o + " d:" + d + " db:" + this.m_isDetectedBefore + "\n");
            if (d != this.m_isDetectedBefore) {
                // Must be set before filterDetection, which reads it.
                this.m_isDetected = d;
                filterDetection();
                this.m_isDetectedBefore = d;
                result = true;
            }
        }
        return result;
    }

    public void requestDetection() {
        setRequestDetection(true);
    }

    /**
     * Leaves the enabled and requested flags as they are.
     */
    public void resetDetection() {
        this.m_isDetected = false;
        this.m_isDetectedBefore = false;
    }

    public void resetRequestDetection() {
        setRequestDetection(false);
    }

    void setRequestDetection(boolean value) {
        this.m_isRequested = value;
    }

    /**
     * Posts an unsuccessful overlay event with localized title, text and Settings/OK captions to
     * whichever UI is current.
     */
    public void showDialog() {
        BBDUIEventManager.sendUpdateEvent(new BBDUIEventBuilder(UIEventType.UI_OVERLAY_DETECTED).successful(false)
                .addTitle(GDLocalizer.getLocalizedString("OverlayDialogTitle"))
                .addText(GDLocalizer.getLocalizedString("OverlayDialogDescription"))
                .addPositiveButtonCaption(GDLocalizer.getLocalizedString("Settings"))
                .addNegativeButtonCaption(GDLocalizer.getLocalizedString("OK")).build(),
                BBDUIManager.getInstance().getCurrentUI());
    }
}
