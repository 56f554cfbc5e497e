/*
 * Text view whose touch, drag, context-menu, long-click and visibility handling goes through a
 * GDDLPWidgetUtil helper. Autofill is turned off, and text classification is switched off while
 * the secure clipboard is enabled. Each constructor runs GDViewSetup after the base constructor.
 * The helper is absent in the layout editor and until setup has run, so every override checks it
 * for null first.
 */
package com.solmetro.gd.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.autofill.AutofillValue;
import android.view.textclassifier.TextClassifier;

import androidx.appcompat.widget.AppCompatTextView;

import com.solmetro.gd.content_Impl.GDClipboardUtils;
import com.solmetro.gd.dlp_util.GDCustomROMDLPUtil;
import com.solmetro.gd.eventresult.EventResultCodes;

public class GDAppCompatTextView extends AppCompatTextView implements GDTextViewInterface {

	// Members
	private GDDLPWidgetUtil gdDLPWidgetUtil;
	
	// Constructors
	public GDAppCompatTextView(final Context context) {
		super(context);
		GDViewSetup();
	}

	public GDAppCompatTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		GDViewSetup();
	}

	public GDAppCompatTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		GDViewSetup();
	}

	// View setup
	private void GDViewSetup() {
		if (isInEditMode())
			return;

		// The callback lets the helper reach the base long-click setter, because the public
		// setOnLongClickListener below is rerouted to the helper.
		gdDLPWidgetUtil = new GDDLPWidgetUtil(this, new GDDLPWidgetUtil.LongClickListenerSetter() {
			@Override
			public void setPrivateLongClickListener(final OnLongClickListener l) {
				setPrivateLongClickListenerImpl(l);
			}
		});

		GDDLPKeyboardControl.getInstance().configureDLPKeyboardOptions(this);
		gdDLPWidgetUtil.initialize();
	}

	// Original long click listener setter
	private void setPrivateLongClickListenerImpl(final OnLongClickListener l) {
		super.setOnLongClickListener(l);
	}

	// Events overriding
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(final MotionEvent e)
	{
		if (gdDLPWidgetUtil == null)
			return super.onTouchEvent(e);

		// 0: block the event, 1: consume it, otherwise: default handling
		final int result = EventResultCodes.codeOf(gdDLPWidgetUtil.handleTouchEvent(e));
		if (result != 0) {
			if (result != 1)
				return super.onTouchEvent(e);
			return true;
		}

		// Code 0 reports the event as unhandled, and the base touch handling never runs.
		return false;
	}

	@Override
	public boolean onTextContextMenuItem(final int id) {
		// Without a helper, menu actions are reported as unhandled and never reach the base class.
		if (gdDLPWidgetUtil != null)
			return gdDLPWidgetUtil.handleTextContextMenuItem(id);
		
		return false;
	}

	@Override
	public boolean onDragEvent(final DragEvent event) {
		if (gdDLPWidgetUtil != null)
		{
			final int result = EventResultCodes.codeOf(gdDLPWidgetUtil.handleDragEvent(event));
			if (result == 0)
				return false;
			if (result == 1)
				return true;
			// Code 2 and any unlisted code both fall through to the base handler.
			if (result == 2)
				return super.onDragEvent(event);
		}

		return super.onDragEvent(event);
	}

	@Override
	public void setOnLongClickListener(final OnLongClickListener l) {
		// With no helper, the listener is dropped.
		if (gdDLPWidgetUtil != null)
			gdDLPWidgetUtil.setOnLongClickListener(l);
	}

	@Override
	protected void onVisibilityChanged(final View changedView, final int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if (gdDLPWidgetUtil != null)
			gdDLPWidgetUtil.onVisibilityChanged(visibility);
	}

	@Override
	public final int getImportantForAutofill() {
		// These final autofill overrides stop subclasses from turning autofill back on: the view
		// and its descendants are excluded, report no type and no value, and ignore filled values.
		return View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS;
	}

	@Override
	public void setTextIsSelectable(final boolean selectable) {
		// Forced to false when a helper exists and shouldExplicitlyBlockAllDlpActions() is true,
		// so setTextIsSelectable(true) then gives false; a call made before setup passes the value
		// through unchanged.
		super.setTextIsSelectable((null != gdDLPWidgetUtil) && GDCustomROMDLPUtil.shouldExplicitlyBlockAllDlpActions() ? false : selectable);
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
