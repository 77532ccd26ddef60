/*
 * Inflates the preference screen from XML and keeps each list preference's summary showing its
 * selected entry. The play-mode list is refreshed on every resume, and any list is refreshed on
 * change while the fragment is resumed, because the change listener is registered in onResume and
 * removed in onPause.
 */
package com.valrotra.OmarAbdullah;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference = null;

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.podcast_preferences);

    playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences sp =
        PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sp != null) {
      sp.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes the summary on resume, covering values changed while the listener was not
    // registered.
    playModePreference.setSummary(playModePreference.getEntry().toString());
    SharedPreferences sp =
        PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sp != null) {
      sp.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    //updates the preference and from there the view:
    Preference pref = findPreference(key);
    // Only list preferences get a summary update; other keys, and keys with no preference on this
    // screen, are ignored.
    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      pref.setSummary(listPref.getEntry());
    }
  }
}
