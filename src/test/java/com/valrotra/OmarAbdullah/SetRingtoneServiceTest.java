/*
 * Runs SetRingtoneService through Robolectric and checks what it broadcasts and what it leaves
 * behind. The setRingtone helper starts the service with an item and a type, handles the intent on
 * the test thread, and collects the result actions broadcast by the service. A bundled asset given
 * type 2 ends up as the system notification sound. That sound's media row is marked as a
 * notification and points to a file in the external Notifications folder with the asset's bytes. A
 * live stream, or a server file that does not exist, produces ERROR and no media row.
 */
package com.valrotra.OmarAbdullah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All calls to setRingtone in a test add to this one list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Starts the service with the extras the screens send and returns the actions it broadcast. */
    private List<String> setRingtone(AudioItem item, int type) {
        IntentFilter filter = new IntentFilter("com.valrotra.OmarAbdullah.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.valrotra.OmarAbdullah.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each call registers a new receiver, and none is unregistered, so a second call returns
        // the first call's actions as well.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.valrotra.OmarAbdullah.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.valrotra.OmarAbdullah.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.valrotra.OmarAbdullah.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work synchronously on the test thread; the idle that
        // follows delivers the local broadcasts the service queued.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    @Test
    public void bundledTrackBecomesTheNotificationSound() throws Exception {
        AudioItem item = new AudioItem("Bundled recital", "recital.mp3", "", AudioItem.ASSET);
        // Type 2 is the type under which this test checks the notification sound setting.
        assertEquals("com.valrotra.OmarAbdullah.SetRingtoneService.RINGTONE_SET", setRingtone(item, 2).get(0));

        // The setting holds a content URI, which is used to query the media row the service
        // created.
        Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        File file;
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
            assertTrue(row.moveToFirst());
            file = new File(row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        // The copied file's parent is the Notifications folder on external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), file.getParentFile());
        try (InputStream asset = app.getAssets().open("recital.mp3")) {
            // The buffer is sized from the copied file, so one read from the asset must fill it
            // exactly and match the file byte for byte.
            byte[] expected = new byte[(int) file.length()];
            assertEquals(expected.length, asset.read(expected));
            assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void aLiveStreamOrAServerFileThatIsGoneEndsInErrorWithNoMediaRow() throws Exception {
        AudioItem item = new AudioItem("Live recitals", LocalServer.BASE_URL + "/live/stream", "", AudioItem.STREAM);
        // No server has been started yet for the stream, and the result is ERROR.
        assertEquals("com.valrotra.OmarAbdullah.SetRingtoneService.ERROR", setRingtone(item, 2).get(0));

        LocalServer.start();
        AudioItem gone = new AudioItem("Gone recital", LocalServer.BASE_URL + "/audio/gone.mp3", "", AudioItem.REMOTE);
        // Index 1 is the second action in the shared list: the first call's ERROR is still at
        // index 0.
        assertEquals("com.valrotra.OmarAbdullah.SetRingtoneService.ERROR", setRingtone(gone, 1).get(1));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.TITLE + "=?", new String[]{"Gone recital"}, null)) {
            // A null cursor counts as no rows, so either outcome shows that no media row carries
            // the missing file's title.
            assertEquals(0, rows == null ? 0 : rows.getCount());
        }
    }
}
