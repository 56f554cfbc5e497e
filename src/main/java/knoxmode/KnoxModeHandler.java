package knoxmode;

import android.content.Context;

import core.ModeHandler;

/**
 * Mode handler of Knox MDM, Knox dual space and Knox work space only.
 */
public class KnoxModeHandler implements ModeHandler {

    public KnoxModeHandler(Context context) {
    }
}
