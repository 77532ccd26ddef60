package com.valrotra.OmarAbdullah;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex must be installed before any other code loads classes that may sit in secondary dex
    // files, so it follows the base context attach directly.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Counts started activities to tell the listener when the app enters or leaves the foreground.
    registerActivityLifecycleCallbacks(
        new Application.ActivityLifecycleCallbacks() {
          @Override
          public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

          @Override
          public final void onActivityResumed(Activity activity) {}

          @Override
          public final void onActivityStarted(Activity activity) {
            // The first started activity moves the count from 0 to 1, which marks the app entering
            // the foreground.
            startedActivityCount++;
            if (startedActivityCount == 1) {
              if (foregroundListener != null) foregroundListener.onForegroundChanged(true);
            }
          }

          @Override
          public final void onActivityPaused(Activity activity) {}

          @Override
          public final void onActivityStopped(Activity activity) {
            startedActivityCount--;
            // Only the last stop, bringing the count back to 0, reports leaving the foreground;
            // switching between activities keeps it above 0.
            if (startedActivityCount == 0) {
              if (foregroundListener != null) foregroundListener.onForegroundChanged(false);
            }
          }

          @Override
          public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

          @Override
          public final void onActivityDestroyed(Activity activity) {}
        });
    // The static resources and context are set before startup code runs so that code can already
    // reach them.
    appResources = getResources();
    appContext = getApplicationContext();
    AppStartup.run();
    AdManager.init(this);
    // Configure the rating prompt and record the install date and launch count.
    a.a.a.a_2 rateConfig = a.a.a.a_2.a(this);
    rateConfig.c = 1;
    rateConfig.d = 0;
    rateConfig.e_3 = 1;
    rateConfig.b_3.g_3 = R.string.rate_popup_text;
    // A stored install date of 0 means none was ever saved, so this is treated as the first
    // launch.
    boolean first_launch =
        rateConfig.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L;
    if (first_launch) {
      SharedPreferences.Editor editor = a.a.a.e.a(rateConfig.a_5);
      editor.putLong("android_rate_install_date", new Date().getTime());
      editor.apply();
    }
    // The launch count is bumped on every start, including the first, so the first launch stores
    // 1.
    SharedPreferences.Editor editor = a.a.a.e.a(rateConfig.a_5);
    editor.putInt("android_rate_launch_times", a.a.a.e.c(rateConfig.a_5) + 1);
    editor.apply();
  }

  private static Context appContext;

  public static Context getAppContext() {
    return appContext;
  }

  public static interface ForegroundListener {
    void onForegroundChanged(boolean entered);
  }

  public static ForegroundListener foregroundListener = null;
  private static Resources appResources = null;

  static void onForegroundChanged(boolean entered) {
    if (entered) AppForegroundHandler.onEnter();
    else AppForegroundHandler.onLeave(appContext);
  }

  /**
   * Raised in onActivityStarted and lowered in onActivityStopped; the two calls must stay paired
   * or foreground changes are misreported.
   */
  public int startedActivityCount = 0;
}
