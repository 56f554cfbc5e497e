package com.google.android.apps.work.dpcsupport;

/**
 * Stub for R class.
 */
public final class R {
    private R() {}

    public static final class bool {
      private bool() {}
    }
}
