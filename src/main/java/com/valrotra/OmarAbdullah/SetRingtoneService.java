package com.valrotra.OmarAbdullah;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4, as
 * RingtoneManager numbers them). The system plays only what the media store knows, so the track
 * is first copied to the shared folder of its kind and registered there. The outcome is
 * broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.valrotra.OmarAbdullah.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.valrotra.OmarAbdullah.SetRingtoneService.AUDIO_FOLDER");
        // A missing type means ringtone.
        int type = intent.getIntExtra("com.valrotra.OmarAbdullah.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // ERROR stands unless setRingtone returns normally.
        String action = "com.valrotra.OmarAbdullah.SetRingtoneService.ERROR";
        // A live stream has no end to copy; the screens refuse it before they get here.
        if (!item.isLiveStream()) {
            try {
                setRingtone(item, folder, type);
                action = "com.valrotra.OmarAbdullah.SetRingtoneService.RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent localIntent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, since every category of the intent has
        // to match it.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        // Any other type value goes to the ringtones folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        // The copy is named after the last path segment of the track's URI.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An unknown extension gives a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one flag is true for types 1, 2 and 4, and any other type sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= 29) {
            // From Android 10 on the media store makes the file in the shared folder itself and
            // refuses a path given by the app.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The source is opened first, so a track that cannot be read leaves no row behind.
            InputStream in = open(item, folder);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // openOutputStream writes into the file the media store has just made for that row.
            copy(in, resolver.openOutputStream(uri));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // A folder that cannot be made shows up as an IOException on opening the file, and
            // then ERROR is broadcast.
            dir.mkdirs();
            File file = new File(dir, name);
            // A file of the same name from an earlier call is overwritten.
            copy(open(item, folder), new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The media store holds one row per file: a track set before is registered afresh.
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The new media row's URI becomes the default for this type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed, on success or failure.
            in.close();
            out.close();
        }
    }

    /**
     * Bundled files sit under the playlist's folder, as the screens open them. A remote file is
     * fetched again: which copy the cache holds only the bound cache service knows.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens the
            // uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        } else if (item.isResource()) {
            return getContentResolver().openInputStream(Uri.parse(item.uri));
        }
        // Anything else is read as a URL.
        return new URL(item.uri).openStream();
    }
}
