/*
 * Runs the task on the main thread every half second; each run posts itself again once the task
 * returns, and the first run also waits a full period.
 */
package com.valrotra.OmarAbdullah;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread every half second between start() and stop().
 */
public class RepeatingTaskRunner {

  private static final long PERIOD_MILLISECONDS = 500L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;
  private final Runnable repeater = new Runnable() {
    @Override
    public void run() {
      task.run();
      handler.postDelayed(this, PERIOD_MILLISECONDS);
    }
  };

  public RepeatingTaskRunner(Runnable task) {
    this.task = task;
  }

  public void start() {
    // Clears any pending run first, so calling start() twice never keeps two chains going.
    handler.removeCallbacks(repeater);
    handler.postDelayed(repeater, PERIOD_MILLISECONDS);
  }

  public void stop() {
    handler.removeCallbacks(repeater);
  }
}
