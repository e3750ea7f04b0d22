package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What Audio93056 does in its own way, run through AudioScreenTest's steps on this screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93056Test {

    private final AudioScreenTest screen = new AudioScreenTest("Audio93056");

    @Before
    public void serve() throws Exception {
        screen.serve();
    }

    @After
    public void stop() throws Exception {
        screen.stop();
    }

    private View refreshSpinner() {
        return ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView();
    }

    @Test
    public void sharingWithNothingPlayingOrChosenNamesTheApp() throws Exception {
        screen.open();
        screen.menu(R.id.share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(screen.activity.getString(R.string.listening_to, screen.activity.getString(R.string.app_name)),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void turnedWhileTheFeedIsFetchedItKeepsTheSpinnerAndTakesTheNewList() throws Exception {
        screen.open();
        String[] episodes = new String[30];
        for (int i = 0; i < episodes.length; i++)
            episodes[i] = "Episode " + (i + 1);
        screen.server.serve("/feed.xml", "application/rss+xml", screen.feed(episodes));
        // The feed comes slowly, so the screen turns while it is fetched.
        screen.server.pauseMillis = 1500;
        screen.menu(R.id.refresh);
        screen.host.waitFor(() -> "EXPANDING".equals(screen.playlistStatus()));
        screen.controller.recreate();
        screen.activity = screen.controller.get();
        screen.layout();
        assertNotNull(refreshSpinner());
        int count = screen.array("titles").length - 1 + episodes.length;
        screen.host.waitFor(() -> screen.recycler().getAdapter() != null && screen.recycler().getAdapter().getItemCount() == count);
        screen.layout();
        assertEquals("Episode 30", screen.rowTitle(count - 1));
        assertEquals(null, refreshSpinner());
        assertEquals(2, screen.server.count("/feed.xml"));
    }
}
