package com.valrotra.OmarAbdullah;

import android.app.Activity;
import android.content.Intent;

/**
 * A screen launch held back until the ad shown before it is closed.
 */
public class LaunchAction implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public LaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Uses the activity captured at construction, so that activity must still be alive when
        // the ad closes.
        activity.startActivity(intent);
    }
}
