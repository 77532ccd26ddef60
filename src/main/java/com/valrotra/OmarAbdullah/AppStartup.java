package com.valrotra.OmarAbdullah;

/**
 * Startup work that runs once the application's static context is set.
 */
public class AppStartup {

  /**
   * Each call installs a new listener in place of the one set before.
   */
  public static void run() {
    // Foreground changes counted by the application reach AppForegroundHandler through this.
    AndromoApplication.foregroundListener = new AndromoApplication.ForegroundListener() {
      @Override
      public void onForegroundChanged(boolean entered) {
        AndromoApplication.onForegroundChanged(entered);
      }
    };
  }
}
