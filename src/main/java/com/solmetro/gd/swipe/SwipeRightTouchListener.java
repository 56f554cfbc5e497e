/*
 * Adapts the shared gesture touch listener so that a detected right swipe is forwarded to the
 * supplied listener. A null listener is accepted at construction, and the swipe is then ignored.
 */
package com.solmetro.gd.swipe;

import android.content.Context;

import com.solmetro.gd.ocr.GestureTouchListener;
import com.solmetro.gd.ui.utils.sis.SwipeRightListener;

final class SwipeRightTouchListener extends GestureTouchListener
{
    final SwipeRightListener listener;

	SwipeRightTouchListener(Context context, SwipeRightListener listener)
    {
        super(context);
        this.listener = listener;
    }

    @Override
    public final void onSwipeRight()
    {
        if (listener != null)
        {
            listener.onSwipeRight();
        }
    }

}
