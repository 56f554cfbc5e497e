package com.solmetro.gd.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import com.solmetro.gd.eventresult.EventResultCodes;

/**
 * AppCompatCheckedTextView whose touch, drag, context-menu, long-click handling runs through GDDLPWidgetUtil.
 */
public class GDAppCompatCheckedTextView extends AppCompatCheckedTextView implements GDTextViewInterface {

	private GDDLPWidgetUtil gdDLPWidgetUtil;

	public GDAppCompatCheckedTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		GDViewSetup();
	}

	private void GDViewSetup() {
		// In the layout editor the helper stays null and the view keeps its default behaviour.
		if (isInEditMode())
			return;

		gdDLPWidgetUtil = new GDDLPWidgetUtil(this, new GDDLPWidgetUtil.LongClickListenerSetter() {
			@Override
			public void setPrivateLongClickListener(final OnLongClickListener l) {
				setPrivateLongClickListenerImpl(l);
			}
		});

		GDDLPKeyboardControl.getInstance().configureDLPKeyboardOptions(this);
		gdDLPWidgetUtil.initialize();
	}

	private void setPrivateLongClickListenerImpl(final OnLongClickListener l) {
		super.setOnLongClickListener(l);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(final MotionEvent e) {
		if (gdDLPWidgetUtil == null)
			return super.onTouchEvent(e);

		// 0: block the event, 1: consume it, otherwise: default handling
		final int result = EventResultCodes.codeOf(gdDLPWidgetUtil.handleTouchEvent(e));
		if (result == 0)
			return false;
		if (result == 1)
			return true;
		return super.onTouchEvent(e);
	}

	@Override
	public boolean onTextContextMenuItem(final int id) {
		if (gdDLPWidgetUtil != null)
			return gdDLPWidgetUtil.handleTextContextMenuItem(id);
		return false;
	}

	@Override
	public boolean onDragEvent(final DragEvent event) {
		if (gdDLPWidgetUtil != null) {
			final int result = EventResultCodes.codeOf(gdDLPWidgetUtil.handleDragEvent(event));
			if (result == 0)
				return false;
			if (result == 1)
				return true;
		}
		return super.onDragEvent(event);
	}

	@Override
	public void setOnLongClickListener(final OnLongClickListener l) {
		if (gdDLPWidgetUtil != null)
			gdDLPWidgetUtil.setOnLongClickListener(l);
	}

	@Override
	protected void onVisibilityChanged(final View changedView, final int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (gdDLPWidgetUtil != null)
			gdDLPWidgetUtil.onVisibilityChanged(visibility);
	}
}
