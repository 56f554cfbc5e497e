/*
 * A ScrollView that the user cannot scroll. The constructor hides the vertical fading edge and
 * scroll bar, then installs touch and generic-motion listeners that report every event as handled,
 * so the view's own scrolling never sees them and only code can move the view.
 */
package com.garrobex.ema.ui.star_wars;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

@SuppressLint("Instantiatable")
public class StarWarsScrollView extends ScrollView
{
    public StarWarsScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        configureScroll();
    }

    private static boolean consumeMotion(View view, MotionEvent event)
    {
        return true;
    }

    private static boolean consumeTouch(View view, MotionEvent event)
    {
        return true;
    }

    private void configureScroll()
    {
        setVerticalFadingEdgeEnabled(false);
        setVerticalScrollBarEnabled(false);
        // Swallow all user touch and generic motion input so the view cannot be scrolled manually
        setOnTouchListener((v, event) -> consumeTouch(v, event));
        setOnGenericMotionListener((v, event) -> consumeMotion(v, event));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // A press is never intercepted here, so it still reaches child views; every later event
        // goes through the ScrollView's normal interception.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
