/*
 * Drives the preferences screen in Robolectric and checks its play-mode setting. The screen first
 * shows the toolbar title, the summary "Stream" and the STREAM mode read back through
 * PodcastPreferences.getPlayMode. The test then picks the second entry in the mode dialog and
 * checks that both the summary and the mode read back switch to the download choice.
 */
package com.valrotra.OmarAbdullah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingThePlayModeUpdatesSummaryAndStoredMode() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class);
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        // Runs the work that setup posted to the main looper before any view or fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
            activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(activity));

        // The click only posts the choice dialog, so the looper has to run before ShadowDialog can
        // return it.
        playMode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second entry, whose label the summary shows below as "Download first".
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        // The pick is applied through the looper, so the summary and stored mode are read only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
    }
}
