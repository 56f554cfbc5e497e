package core;

import android.content.Context;

/**
 * Mode handler of the activation types that run without Knox.
 */
public class DefaultModeHandler implements ModeHandler {

    public DefaultModeHandler(Context context) {
    }
}
