/*
 * Image view that wraps every background and image drawable in a layer that switches to configured
 * alpha levels while pressed. Null drawables pass through unwrapped.
 */
package com.solmetro.launcher.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import resourceids.DimenIds;

public class LaunchpadImageView extends AppCompatImageView {

    public LaunchpadImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LaunchpadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background == null ? null : new PressedStateDrawable(background));
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background == null ? null : new PressedStateDrawable(background));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable == null ? null : new PressedStateDrawable(drawable));
    }

    private class PressedStateDrawable extends LayerDrawable {
        private int normalAlpha;
        private int pressedAlpha;

        public PressedStateDrawable(Drawable drawable) {
            super(new Drawable[]{drawable});
            normalAlpha = 255;
            pressedAlpha = 255;
            Resources resources = getResources();
            // The resource values replace the 255 defaults set just above.
            normalAlpha = resources.getInteger(DimenIds.normalAlpha);
            pressedAlpha = resources.getInteger(DimenIds.pressedAlpha);
        }

        /**
         * Reporting itself as stateful makes the view pass its drawable state, including pressed,
         * to this layer.
         */
        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean pressed = false;
            for (int state : states) {
                if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }
            // Mutating first keeps the alpha and color filter changes from reaching other
            // drawables that share the same constant state.
            mutate();
            // Any color filter is cleared on every state change.
            setColorFilter(null);
            setAlpha(pressed ? pressedAlpha : normalAlpha);
            invalidateSelf();
            // The wrapped drawable still receives the state through the layer's own handling.
            return super.onStateChange(states);
        }
    }
}
