/*
 * Shows the app's preference screen. It places a PodcastPreferencesFragment in the layout's
 * content container and installs the layout toolbar as the action bar, with an up button that
 * finishes the activity. getPlayMode lets other classes read the chosen play mode.
 */
package com.valrotra.OmarAbdullah;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

  protected Toolbar toolbar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
        .commit();

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (null != toolbar) {
      setSupportActionBar(toolbar);
    }

    ActionBar actionBar = getSupportActionBar();
    if (null != actionBar) {
      actionBar.show();
      actionBar.setDisplayUseLogoEnabled(false);
      // Passing 0 restores the theme's default up indicator.
      actionBar.setHomeAsUpIndicator(0);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
  }
  @Override
  public void onStop() {
    super.onStop();
    // Passes the stop on to AdManager after the superclass has handled it.
    AdManager.onActivityStop(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;

      default:
        break;
    }
    // Home finishes the activity and still returns the superclass result.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Reads DEFAULT_PLAY_MODE, the key the fragment's list preference edits, and defaults to STREAM
   * when it is unset; a stored value that is not a PlayerType name makes valueOf throw
   * IllegalArgumentException.
   */
  public static PlayerType getPlayMode(Context context) {
        PlayerType playerType = PlayerType.STREAM;
        SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            playerType = PlayerType.valueOf(
              preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return playerType;
    }
}
