package afwknoxmode;

import android.content.Context;

import core.DefaultModeHandler;

/**
 * Mode handler of the Android Enterprise activation types that hold a Knox licence.
 */
public class AfwKnoxModeHandler extends DefaultModeHandler {

    public AfwKnoxModeHandler(Context context) {
        super(context);
    }
}
