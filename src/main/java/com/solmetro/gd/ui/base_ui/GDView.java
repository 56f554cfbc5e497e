package com.solmetro.gd.ui.base_ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.solmetro.gd.ui.ViewCustomizer;
import com.solmetro.gd.ui.ViewInteractor;

/**
 * Base of the screens the GD runtime shows: built in code with the controller it reports to and
 * the customization it is drawn with.
 */
public abstract class GDView extends FrameLayout {
    protected GDView(Context context, ViewInteractor viewInteractor, ViewCustomizer viewCustomizer) {
        super(context);
    }

    protected void inflateLayout(int layoutId, ViewGroup root) {
        LayoutInflater.from(getContext()).inflate(layoutId, root, true);
    }

    /**
     * Moves the button to the end of its parent, so it is laid out after the screen's content.
     */
    protected void rearrangeButton(Button button) {
        ViewGroup parent = (ViewGroup) button.getParent();
        if (parent != null) {
            parent.removeView(button);
            parent.addView(button);
        }
    }

    /**
     * The base view has no control of its own to customize; subclasses color theirs after calling
     * this.
     */
    protected void applyUICustomization() {
    }
}
