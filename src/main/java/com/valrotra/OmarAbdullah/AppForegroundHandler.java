package com.valrotra.OmarAbdullah;

import android.content.Context;

/**
 * Remembers whether one of the app's activities is started.
 */
public class AppForegroundHandler {

  /**
   * A single flag, not a count: the last enter or leave call decides.
   */
  private static boolean inForeground = false;

  public static void onEnter() {
    inForeground = true;
  }

  public static void onLeave(Context context) {
    inForeground = false;
  }

  public static boolean isInForeground() {
    return inForeground;
  }
}
