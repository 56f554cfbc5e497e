package core;

import android.content.Context;

/**
 * Contact source of every activation type. No member is called on it yet.
 */
public class DefaultAppHelper implements ContactFetcher {

    public DefaultAppHelper(Context context) {
    }
}
