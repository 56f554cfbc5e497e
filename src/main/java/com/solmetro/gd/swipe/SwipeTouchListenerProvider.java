/*
 * Supplies touch listeners for swipe detection. Each call builds a fresh right-swipe listener
 * bound to the given context and callback, and nothing is cached between calls.
 */
package com.solmetro.gd.swipe;

import android.content.Context;
import android.view.View;

import com.solmetro.gd.ui.utils.sis.SwipeRightListener;
import com.solmetro.gd.ui.utils.sis.TouchListenersProvider;

public final class SwipeTouchListenerProvider implements TouchListenersProvider
{
    @Override
    public final View.OnTouchListener getOnTouchListenerForSwipeRight(Context context, SwipeRightListener listener)
    {
        SwipeRightTouchListener onTouchListenerForSwipeRight = new SwipeRightTouchListener(context, listener);
        return onTouchListenerForSwipeRight;
    }
}
