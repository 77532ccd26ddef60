package com.valrotra.OmarAbdullah;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (the one class behind the app's ad calls): it attaches no ad and
 * shows none.
 */
public class AdManager {

  public static void init(Application application) {
  }

  public static void onActivityStop(Activity activity) {
  }

  public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
  }

  public static void onActivityRestart() {
  }

  /** Shows no interstitial: the screen is launched at once. */
  public static void launchWithAd(Activity activity, LaunchAction action) {
    action.run();
  }
}
