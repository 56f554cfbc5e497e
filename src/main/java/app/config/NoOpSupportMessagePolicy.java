/*
 * Implements the support-message contract with no effect: the context is ignored and both setters
 * discard their message.
 */
package app.config;

import android.content.Context;

public class NoOpSupportMessagePolicy implements SupportMessagePolicy{
    public NoOpSupportMessagePolicy(Context context){

    }

    @Override
    public void setLongSupportMessage(String message) {

    }

    @Override
    public void setShortSupportMessage(String message) {

    }
}
