package com.valrotra.OmarAbdullah;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the part of Android's service host for the app under Robolectric, which neither runs
 * started services nor connects bound ones by itself: the bound services live once per test, and
 * every started service runs as the app started it.
 */
public class AppHost {

    /**
     * Keyed by class name, so a start intent for a bound service reaches the instance already
     * created for binding.
     */
    private static final Map<String, ServiceController<? extends Service>> bound = new HashMap<>();
    private static final List<ServiceController<? extends Service>> started = new ArrayList<>();
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Starts the local server and the app's bound services, then the launcher from the manifest. */
    public static Activity launch() throws Exception {
        // Static state outlives a test; a new process starts without it.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast30783_cache.dat", null);
        // Also clears the current playlists, so no list loaded by an earlier test is found.
        Audio277077_PlaylistManager.setCurrentPlaylist(null);
        Podcast30783_PlaylistManager.setCurrentPlaylist(null);
        LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        bind(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bind(AudioCacheService.class, "AudioCache.action.START");
        // Resolved from the manifest, so this launches whichever screen is marked as the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher);
    }

    // Robolectric hands a binder to bindService by the intent's action and component.
    private static void bind(Class<? extends Service> type, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        // Created once per test, so every bind and every later start meets this same instance, as
        // on a device.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        bound.put(type.getName(), controller);
        for (String action : actions) {
            // One binder is registered per action the app may bind with. An intent that differs in
            // action or component gets no binder.
            Intent intent = new Intent("com.valrotra.OmarAbdullah." + action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), controller.get().onBind(intent));
        }
    }

    /** Builds the activity an intent names, as Android would on startActivity. */
    public static Activity start(Intent intent) throws Exception {
        // Throws NullPointerException for an implicit intent, since only explicit components are
        // resolved.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        // Drains posted main-thread work, so the returned screen has finished its startup
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Runs the services started so far and delivers their broadcasts until the condition holds. */
    public static void pumpUntil(BooleanSupplier condition) throws Exception {
        // A 15-second ceiling, so a condition that never holds fails the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Application app = RuntimeEnvironment.getApplication();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // Starts for a bound service go to the bound instance, keeping a single object per
                // service class.
                ServiceController<? extends Service> controller = bound.get(next.getComponent().getClassName());
                if (controller == null) {
                    controller = Robolectric.buildService(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Service.class)).create();
                    started.add(controller);
                }
                // Every start uses flags 0 and start id 1; the id is not counted up.
                controller.withIntent(next).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that is already true never times out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives background threads (downloads, tasks) time to advance before the next pass.
            Thread.sleep(10);
        }
    }

    /** The instance of a bound service that the screens are connected to. */
    public static <T extends Service> T service(Class<T> type) {
        // Throws NullPointerException for a type that launch() did not bind.
        return type.cast(bound.get(type.getName()).get());
    }

    /** Stops what a test started, so no static state reaches the next test. */
    public static void shutDown() {
        // A screen left running keeps its receivers in the process-wide LocalBroadcastManager.
        for (ActivityController<? extends Activity> screen : screens) {
            // Pause, stop, then destroy: the order a resumed activity must go down in.
            screen.pause().stop().destroy();
        }
        screens.clear();
        for (ServiceController<? extends Service> controller : started) {
            controller.destroy();
        }
        for (ServiceController<? extends Service> controller : bound.values()) {
            controller.destroy();
        }
        started.clear();
        // Emptied only after every controller is destroyed, so the next launch builds new
        // instances.
        bound.clear();
    }
}
