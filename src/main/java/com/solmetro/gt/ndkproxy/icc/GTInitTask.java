/*
 * Runnable that calls GTInit.initialize() when run, logging entry and exit around it, so
 * initialization can be handed to a thread or executor.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.GTInit;
import com.solmetro.gt.ndkproxy.util.GTLog;

final class GTInitTask implements Runnable {
  private static final String TAG = "GTInitTask";

  public void run() {
    GTLog.DBGPRINTF( 16, TAG, "run() IN\n" );

    GTInit.initialize();

    GTLog.DBGPRINTF( 16, TAG, "run() OUT\n" );
  }
}
