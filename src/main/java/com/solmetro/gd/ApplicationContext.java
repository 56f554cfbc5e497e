/*
 * Declares two getters: a client Handler and an Android Context.
 */
package com.solmetro.gd;

import android.content.Context;
import android.os.Handler;

public interface ApplicationContext {

    Handler getClientHandler();

    Context getApplicationContext();
}
