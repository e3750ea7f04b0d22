/*
 * Robolectric tests for the launcher's About and Preferences menu items. Each test opens the
 * launcher, picks the item, checks which activity was requested and builds that activity from the
 * same intent. The tests then read the about texts and drive the play-mode list preference through
 * its dialog.
 */
package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AboutAndPreferencesTest {

    /** Picks an item of the launcher's options menu and starts the screen it asks for. */
    private static <T extends Activity> T openFromMenu(int itemId, Class<T> type) throws Exception {
        Activity dashboard = LauncherTest.launch();
        shadowOf(dashboard).clickMenuItem(itemId);
        // Clicking the item only records the start; the test reads that start and builds the
        // activity itself.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup runs the lifecycle through resume, so the views and the action bar exist.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    @Test
    public void aboutShowsNameVersionBuildAndCopyright() throws Exception {
        AndromoAboutActivity about = openFromMenu(R.id.about, AndromoAboutActivity.class);
        assertEquals("About Aghani Afra7 Islamiya", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Build 5.0.6/411", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
        assertEquals("Copyright © 2017", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
    }

    @Test
    public void preferencesListThePlayModeAndItsSummaryFollowsTheChoice() throws Exception {
        PodcastPreferences preferences = openFromMenu(R.id.preferences, PodcastPreferences.class);
        assertEquals("Preferences", preferences.getSupportActionBar().getTitle());
        // The preference fragment sits in podcast_pref_content.
        Fragment fragment = preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) ((PreferenceFragmentCompat) fragment).findPreference("DEFAULT_PLAY_MODE");
        // Before any choice, the summary shows the default, Stream.
        assertEquals("Stream", playMode.getSummary().toString());

        playMode.performClick();
        // Lets the choice dialog appear before it is read as the latest dialog.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first entry of the list.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        // The stored value is the entry's key, "STREAM", while the summary shows its label.
        assertEquals("STREAM", playMode.getValue());
        assertEquals("Stream", playMode.getSummary().toString());
        // The static reader turns the stored value into PlayerType.STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));
    }
}
