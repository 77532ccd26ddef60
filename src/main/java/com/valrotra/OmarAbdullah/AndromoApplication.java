/*
 * Sets up process-wide state when the application starts. It installs MultiDex in
 * attachBaseContext, before onCreate runs, then stores the application Resources and Context in
 * statics, runs startup and ad setup, and configures the rating prompt. A lifecycle callback
 * counts started activities and reports the move into or out of the foreground to the static
 * foregroundListener, if one is set. The static onForegroundChanged hands such moves to
 * AppForegroundHandler, passing the stored context when the app leaves.
 */
package com.valrotra.OmarAbdullah;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs before onCreate so that classes in secondary dex files can be loaded by onCreate and
    // everything after it.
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
            startedActivityCount++;
            // Only the 0-to-1 step reports entering. When switching screens, the new activity
            // starts before the old one stops, so the count stays above zero.
            if (startedActivityCount == 1) {
              if (foregroundListener != null) foregroundListener.onForegroundChanged(true);
            }
          }

          @Override
          public final void onActivityPaused(Activity activity) {}

          @Override
          public final void onActivityStopped(Activity activity) {
            startedActivityCount--;
            // Example: with two started activities, one stop gives 1 and no event. The last stop
            // gives 0 and reports leaving.
            if (startedActivityCount == 0) {
              if (foregroundListener != null) foregroundListener.onForegroundChanged(false);
            }
          }

          @Override
          public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

          @Override
          public final void onActivityDestroyed(Activity activity) {}
        });
    appResources = getResources();
    // Set before AppStartup.run and AdManager.init, so getAppContext is non-null from here on.
    appContext = getApplicationContext();
    AppStartup.run();
    AdManager.init(this);
    // Configure the rating prompt, then record the install date (first launch only) and count
    // this launch, so the first launch stores 1.
    AppRate.with(this)
        .setInstallDays(1)
        .setLaunchTimes(0)
        .setRemindInterval(1)
        .setMessage(R.string.rate_popup_text)
        .monitor();
  }

  private static Context appContext;

  /**
   * Returns null until onCreate has assigned the context.
   */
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
   * Per-instance counter, changed only by the lifecycle callbacks registered in onCreate.
   */
  public int startedActivityCount = 0;
}
