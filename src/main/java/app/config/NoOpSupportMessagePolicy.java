package app.config;

import android.content.Context;

/**
 * Ignores both the context and every message, so the short support message is never changed.
 */
public class NoOpSupportMessagePolicy implements ShortSupportMessagePolicy{
    public NoOpSupportMessagePolicy(Context context){

    }

    @Override
    public void setShortSupportMessage(String message) {

    }
}
