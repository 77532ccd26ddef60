package com.valrotra.OmarAbdullah;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for preference changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference = null;

  @Override
  public final void a() {
    // Throws while this.a is still null, i.e. before super.onCreate has run.
    if (this.a == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    PreferenceScreen ps = this.a.a(
        d_3, b());
    PreferenceManager preferenceManager = this.a;
    boolean newScreen = false;
    // The previous screen gets l() before being replaced; newScreen is true only when the screen
    // actually changed.
    if (ps != preferenceManager.c) {
      if (preferenceManager.c != null) {
        preferenceManager.c.l();
      }
      preferenceManager.c = ps;
      newScreen = true;
    }
    if (newScreen == true && ps != null) {
      b = true;
      // Message 1 is posted only when none is pending, so repeated calls queue no duplicates.
      if (c && !e.hasMessages(1)) {
        e.obtainMessage(1).sendToTarget();
      }
    }

    // onResume dereferences this, so the screen must contain a DEFAULT_PLAY_MODE list preference.
    playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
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
    playModePreference.a((CharSequence)playModePreference.f().toString());
    SharedPreferences sp =
        PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sp != null) {
      // Paired with the unregister in onPause, so no listener outlives the visible fragment.
      sp.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    //updates the preference and from there the view:
    Preference pref = a(key);
    // Only list preferences are refreshed; changes to other keys are ignored.
    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      pref.a(listPref.f());
    }
  }
}
