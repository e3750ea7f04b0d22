package com.pritetix.aghaniafra7islamiya;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Throws while a_4 is still null, before super.onCreate has run.
        if (a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        final PreferenceScreen prefScreen = a_4.a(d_3, a_4.b);
        boolean changed = false;
        PreferenceManager manager = a_4;
        PreferenceScreen currentScreen = manager.b;
        // A new screen is installed only when it differs from the current one, and l() is called
        // on the old screen first.
        if (prefScreen != currentScreen) {
            if (manager.b != null) {
                manager.b.l();
            }
            manager.b = prefScreen;
            changed = true;
        }

        if (changed && prefScreen != null) {
            b = true;
            // Message 1 is queued only if none is pending, so repeated calls queue at most one.
            if ((c_3) && (!e.hasMessages(1))) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // Same key that getDefaultPlayMode reads. onResume dereferences this field, so the screen
        // must contain a preference with this key.
        playModePreference =
                (ListPreference) a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the summary each time the screen returns, since the value may have changed while
        // paused.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Registered only while resumed; onPause removes it again, so changes made while
            // paused are not reported.
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        Preference pref = a(key);

        // Only list preferences are handled; changes to other keys are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
