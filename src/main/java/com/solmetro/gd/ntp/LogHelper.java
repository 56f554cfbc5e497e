/*
 * Joins a prefix, an integer and a suffix into one message and prints it through GDLog at the
 * given debug level.
 */
package com.solmetro.gd.ntp;

import com.solmetro.gd.ndkproxy.GDLog;

public final class LogHelper
{
  static public void debugPrint(String prefix, int value, String suffix, int level) {
    StringBuilder sb = new StringBuilder(prefix);
    sb.append(value);
    sb.append(suffix);
    GDLog.DBGPRINTF(level, sb.toString());
  }
}
