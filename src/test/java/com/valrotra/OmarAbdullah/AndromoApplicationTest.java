/*
 * Checks two pieces of process-wide start-up behaviour under Robolectric. Each application
 * onCreate counts a launch in android-rate's preferences, and the install date is written only on
 * the first. The foreground flag follows how many activities are currently started, not just the
 * last one.
 */
package com.valrotra.OmarAbdullah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import hotchemi.android.rate.AppRate;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    @Test
    public void startRecordsInstallDateOnceAndCountsLaunches() throws Exception {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", 0);
        // android-rate keeps its first context for the process; each test has a new application
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // The counts asserted below, 1 and then 2, assume a preferences file with no earlier
        // launches.
        rate.edit().clear().commit();

        app.onCreate();
        long installDate = rate.getLong("android_rate_install_date", 0L);
        assertNotEquals(0L, installDate);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
        assertEquals(app.getApplicationContext(), AndromoApplication.getAppContext());

        // A second onCreate on the same application stands for a second launch: the count rises to
        // 2 and the install date keeps the value written first.
        app.onCreate();
        assertEquals(2, rate.getInt("android_rate_launch_times", 0));
        assertEquals(installDate, rate.getLong("android_rate_install_date", 0L));
    }

    @Test
    public void foregroundFollowsStartedActivities() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(AppForegroundHandler.isInForeground());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The second activity is still started, so stopping the first must leave the app in the
        // foreground; only stopping both turns the flag off.
        first.pause().stop();
        assertTrue(AppForegroundHandler.isInForeground());
        second.pause().stop();
        assertFalse(AppForegroundHandler.isInForeground());
    }
}
