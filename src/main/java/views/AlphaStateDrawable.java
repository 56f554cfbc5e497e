/*
 * Draws one source drawable at a different alpha when pressed. The same source is registered for
 * the pressed and default states, and onStateChange applies either pressedAlpha or normalAlpha.
 * With alwaysNormal set, normalAlpha is used in every state.
 */
package views;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class AlphaStateDrawable extends StateListDrawable {
    private int pressedAlpha;
    private int normalAlpha;
    private boolean alwaysNormal;

    public AlphaStateDrawable(Drawable source, int pressedAlpha, int normalAlpha, boolean alwaysNormal) {
        this.pressedAlpha = pressedAlpha;
        this.normalAlpha = normalAlpha;
        this.alwaysNormal = alwaysNormal;
        this.addState(new int[]{android.R.attr.state_pressed}, source);
        // An empty state set matches any state, so it must be added after the pressed entry or it
        // would shadow it.
        this.addState(new int[0], source);
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the owning view forward state changes to this drawable.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;
        if (!alwaysNormal) {
            for (int state : states) {
                if (state == android.R.attr.state_pressed) {
                    pressed = true;
                    break;
                }
            }
        }

        // Alpha is set before super picks the state drawable, so the new alpha applies on that
        // same change.
        this.setAlpha(pressed ? this.pressedAlpha : this.normalAlpha);
        return super.onStateChange(states);
    }
}
