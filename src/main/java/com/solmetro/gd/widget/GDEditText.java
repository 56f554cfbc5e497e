/*
 * Editable text field whose touch, drag, context-menu, long-click, selection and visibility events
 * go through a GDDLPWidgetUtil helper, which also takes per-action enablement through
 * setEditActionEnabled. Setup runs after every constructor, also configures keyboard options, and
 * is skipped in the layout editor, leaving the helper null; each override tests for that. The
 * input connection handed to the IME comes from GDDLPKeyboardControl. Text direction is pinned to
 * the resolved layout direction, autofill is refused, and text classification is off while the
 * secure clipboard is enabled.
 */
package com.solmetro.gd.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.textclassifier.TextClassifier;
import android.widget.EditText;

import com.solmetro.gd.content_Impl.GDClipboardUtils;
import com.solmetro.gd.eventresult.EventResultCodes;
import com.solmetro.gt.ndkproxy.util.GTLog;

public class GDEditText extends EditText {

	// Members
	private GDDLPWidgetUtil gdDLPWidgetUtil;

	// ------------------------------
	// ---------- Overrides ---------
	// ------------------------------
	public GDEditText(final Context context) {
		super(context);
		GDViewSetup();
	}

	public GDEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		GDViewSetup();
	}

	public GDEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		GDViewSetup();
	}

	public GDEditText(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		GDViewSetup();
	}
	
	@Override
	public boolean onTextContextMenuItem(final int id) {
		// With no helper, menu actions return false and are not passed to the base class.
		if (gdDLPWidgetUtil != null)
			return gdDLPWidgetUtil.handleTextContextMenuItem(id);
		else
			return false;
	}

	@Override
	public boolean onDragEvent(final DragEvent event) {
		if (gdDLPWidgetUtil != null) {
			// Result 0 reports the drag as unhandled, 1 claims it without the base class, and 2 or
			// any other code gets default handling.
			final int result = EventResultCodes.codeOf(gdDLPWidgetUtil.handleDragEvent(event));
			if (result == 0)
				return false;
			if (result == 1)
				return true;
			if (result == 2)
				return super.onDragEvent(event);
		}

		return super.onDragEvent(event);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(final MotionEvent e) {
		if (gdDLPWidgetUtil == null)
			return super.onTouchEvent(e);

		// 0: block the event, 1: consume it, otherwise: default handling
		final int result = EventResultCodes.codeOf(gdDLPWidgetUtil.handleTouchEvent(e));
		if (result != 0) {
			if (result != 1)
				return super.onTouchEvent(e);
			return true;
		}

		// Code 0 reports the touch as unhandled and skips the base handling entirely.
		return false;
	}
	
    @Override
    public void onProvideAutofillStructure(final ViewStructure structure, final int flags) {
        super.onProvideAutofillStructure(structure, flags);
    }
	
	@Override
	protected void onSelectionChanged(final int selectionStart, final int newSelectionEnd) {
		super.onSelectionChanged(selectionStart, newSelectionEnd);

		// The helper is notified only after the base class has applied the new selection range.
		if (gdDLPWidgetUtil != null)
			gdDLPWidgetUtil.onSelectionChanged(selectionStart, newSelectionEnd);
	}

	@Override
	protected void onVisibilityChanged(final View changedView, final int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if (gdDLPWidgetUtil != null)
			gdDLPWidgetUtil.onVisibilityChanged(visibility);
	}

	// -----------------------------
	// -- Layout direction override --
	// -----------------------------
	@Override
	public TextDirectionHeuristic getTextDirectionHeuristic() {
		// The resolved layout direction overrides content-based detection, so in an RTL layout
		// even a Latin-only string is laid out RTL; only a value that is neither RTL nor LTR falls
		// back to the base heuristic.
		final int layoutDirection = getLayoutDirection();
		if (layoutDirection == LAYOUT_DIRECTION_RTL) {
			GTLog.DBGPRINTF(16, "getTextDirectionHeuristic() set text layout to RTL\n");
			return TextDirectionHeuristics.RTL;
		} else if (layoutDirection == LAYOUT_DIRECTION_LTR) {
			GTLog.DBGPRINTF(16, "getTextDirectionHeuristic() set text layout to LTR\n");
			return TextDirectionHeuristics.LTR;
		} else {
			GTLog.DBGPRINTF(16, "getTextDirectionHeuristic() call super method\n");
			return super.getTextDirectionHeuristic();
		}
	}
	
	// ------------------------------
	// ---------- Helpers -----------
	// ------------------------------
	/** View setup */
	private void GDViewSetup() {
		// Test if it is in the Layout editor mode
		if (isInEditMode())
			return;

		// The callback gives the helper access to the base long-click setter, since the public
		// override below forwards to the helper instead.
		gdDLPWidgetUtil = new GDDLPWidgetUtil(this, new GDDLPWidgetUtil.LongClickListenerSetter() {
			@Override
			public void setPrivateLongClickListener(OnLongClickListener l) {
				setPrivateLongClickListenerImp(l);
			}
		});
		
		GDDLPKeyboardControl.getInstance().configureDLPKeyboardOptions(this);
		gdDLPWidgetUtil.initialize();
	}

	/** EditText only functions */
	public void setEditActionEnabled(EditAction action, boolean enabled) {
		// Ignored in the layout editor, where no helper exists.
		if (gdDLPWidgetUtil != null)
			gdDLPWidgetUtil.setEditActionEnabled(action, enabled);
	}

	// -----------------------------
	// ------ Override to touch ----
	// -----------------------------
	@Override
	public void setOnLongClickListener(final OnLongClickListener l) {
		// With no helper, the listener is dropped rather than set on the base class.
		if (gdDLPWidgetUtil != null)
			gdDLPWidgetUtil.setOnLongClickListener(l);
	}

	private void setPrivateLongClickListenerImp(final OnLongClickListener l) {
		super.setOnLongClickListener(l);
	}
	
	@Override
	public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
		InputConnection internalConnection = super.onCreateInputConnection(outAttrs);
		// The IME is given the connection that GDDLPKeyboardControl returns, built from the base
		// connection.
		return GDDLPKeyboardControl.getInstance().configureInputConnection(internalConnection, getContext());
	}

	@Override
	public final int getImportantForAutofill() {
		// These final autofill overrides stop subclasses from turning autofill back on: the view
		// and its descendants are excluded, report no type and no value, and ignore filled values.
		return View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS;
	}

	@Override
	public final int getAutofillType() {
		return View.AUTOFILL_TYPE_NONE;
	}

	@Override
	public final AutofillValue getAutofillValue() {
		return null;
	}

	@Override
	public final void autofill(final SparseArray<AutofillValue> values) {
	}

	@Override
	public final void autofill(final AutofillValue value) {
	}
	
	@Override
	public final TextClassifier getTextClassifier() {
        final GDClipboardUtils clipboardUtils = GDClipboardUtils.getInstance(getContext());
        // Reset on every call, so a change to the secure clipboard setting applies at the next
        // lookup; null restores the platform default classifier.
        setTextClassifier(clipboardUtils.isGDSecureClipBoardEnabled() ? TextClassifier.NO_OP : null);
		return super.getTextClassifier();
	}

	@Override
	public final void setTextClassifier(final TextClassifier textClassifier) {
		// Final so subclasses cannot intercept the classifier that getTextClassifier resets.
		super.setTextClassifier(textClassifier);
	}

}
