/*
 * Callback contract told when the app moves between foreground and background.
 */
package com.solmetro.gt.lifecycle;

public interface ForegroundBackgroundStateListener {
  void onEnteringForeground();

  void onEnteringBackground();
}
