package com.solmetro.gd.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solmetro.gd.content_Impl.GDClipboardUtils;
import com.solmetro.gd.dlp_util.GDCustomROMDLPUtil;
import com.solmetro.gd.eventresult.EventResultCodes;

import java.util.EnumSet;

/**
 * Data leakage prevention of one GD text widget. Cut, copy and paste run here through
 * GDClipboardUtils, so copied text stays in the secure clipboard while the GD policy asks for it;
 * each can be switched off per widget. Text dragged in from outside is refused while the secure
 * clipboard is on, and where every DLP action must be blocked no selection or long click is
 * allowed.
 */
public final class GDDLPWidgetUtil {

    /**
     * Lets the helper reach the widget's own base long-click setter.
     */
    public interface LongClickListenerSetter {
        void setPrivateLongClickListener(View.OnLongClickListener l);
    }

    final TextView textView;
    private final LongClickListenerSetter longClickListenerSetter;
    private final EnumSet<EditAction> disabledActions = EnumSet.noneOf(EditAction.class);
    private final PendingTextHolder pendingTextHolder = new PendingTextHolder();
    private View.OnLongClickListener longClickListener;

    public GDDLPWidgetUtil(TextView textView, LongClickListenerSetter longClickListenerSetter) {
        this.textView = textView;
        this.longClickListenerSetter = longClickListenerSetter;
    }

    public void initialize() {
        longClickListenerSetter.setPrivateLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming the long click stops the widget from starting a selection.
                if (GDCustomROMDLPUtil.shouldExplicitlyBlockAllDlpActions()) {
                    return true;
                }
                return longClickListener != null && longClickListener.onLongClick(v);
            }
        });
    }

    public void setOnLongClickListener(View.OnLongClickListener l) {
        longClickListener = l;
    }

    public void setEditActionEnabled(EditAction action, boolean enabled) {
        if (enabled) {
            disabledActions.remove(action);
        } else {
            disabledActions.add(action);
        }
    }

    private boolean isAllowed(EditAction action) {
        return !disabledActions.contains(action) && !GDCustomROMDLPUtil.shouldExplicitlyBlockAllDlpActions();
    }

    /**
     * Runs cut, copy, paste and select-all of the text context menu; any other item, and an
     * action that is switched off, returns false.
     */
    public boolean handleTextContextMenuItem(int id) {
        CharSequence text = textView.getText();
        int start = Math.max(0, Math.min(textView.getSelectionStart(), textView.getSelectionEnd()));
        int end = Math.max(0, Math.max(textView.getSelectionStart(), textView.getSelectionEnd()));
        GDClipboardUtils clipboard = GDClipboardUtils.getInstance(textView.getContext());
        if (id == android.R.id.selectAll) {
            if (GDCustomROMDLPUtil.shouldExplicitlyBlockAllDlpActions() || !(text instanceof Spannable)) {
                return false;
            }
            Selection.selectAll((Spannable) text);
            return true;
        } else if (id == android.R.id.copy) {
            if (!isAllowed(EditAction.COPY) || start == end) {
                return false;
            }
            clipboard.setText(text.subSequence(start, end).toString());
            return true;
        } else if (id == android.R.id.cut) {
            if (!isAllowed(EditAction.CUT) || start == end || !(text instanceof Editable)) {
                return false;
            }
            clipboard.setText(text.subSequence(start, end).toString());
            ((Editable) text).delete(start, end);
            return true;
        } else if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
            CharSequence clip = clipboard.getText();
            if (!isAllowed(EditAction.PASTE) || clip == null || !(text instanceof Editable)) {
                return false;
            }
            pendingTextHolder.pendingText = new StringBuilder(text).replace(start, end, clip.toString()).toString();
            textView.post(new DeferredTextSetter(pendingTextHolder.new Task()));
            return true;
        }
        return false;
    }

    /**
     * Text dropped in from outside the container is refused while the secure clipboard is on.
     */
    public EventResultCodes handleDragEvent(DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DROP
                && (GDCustomROMDLPUtil.shouldExplicitlyBlockAllDlpActions()
                || GDClipboardUtils.getInstance(textView.getContext()).isGDSecureClipBoardEnabled())) {
            return EventResultCodes.DLP_ACTION_SUPRESS;
        }
        return EventResultCodes.DLP_ACTION_NONE;
    }

    /**
     * A secondary mouse click opens the text context menu; it is refused where every DLP action is
     * blocked.
     */
    public EventResultCodes handleTouchEvent(MotionEvent event) {
        if (GDCustomROMDLPUtil.shouldExplicitlyBlockAllDlpActions()
                && event.isFromSource(InputDevice.SOURCE_MOUSE)
                && (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0) {
            return EventResultCodes.DLP_ACTION_SUPRESS;
        }
        return EventResultCodes.DLP_ACTION_NONE;
    }

    /**
     * Where every DLP action is blocked a selection collapses to its end.
     */
    public void onSelectionChanged(int selectionStart, int selectionEnd) {
        CharSequence text = textView.getText();
        if (selectionStart != selectionEnd && text instanceof Spannable
                && GDCustomROMDLPUtil.shouldExplicitlyBlockAllDlpActions()) {
            Selection.setSelection((Spannable) text, selectionEnd);
        }
    }

    /**
     * A hidden widget gives up its selection, so no copy toolbar stays behind it.
     */
    public void onVisibilityChanged(int visibility) {
        CharSequence text = textView.getText();
        if (visibility != View.VISIBLE && text instanceof Spannable && textView.hasSelection()) {
            Selection.setSelection((Spannable) text, textView.getSelectionEnd());
        }
    }

    /**
     * Text waiting to be set on the widget by a DeferredTextSetter.
     */
    final class PendingTextHolder {
        final GDDLPWidgetUtil this$0 = GDDLPWidgetUtil.this;
        String pendingText;

        final class Task {
            final PendingTextHolder this$1 = PendingTextHolder.this;
        }
    }
}
