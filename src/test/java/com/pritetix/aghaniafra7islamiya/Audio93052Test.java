package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of Audio93052 that the other audio screens do not share, run through the shared
 * screen steps of AudioScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93052Test {

    private final AudioScreenTest screen = new AudioScreenTest("Audio93052");

    @Before
    public void serve() throws Exception {
        screen.serve();
    }

    @After
    public void stop() throws Exception {
        screen.stop();
    }

    private MenuItem refresh() {
        return ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void anEntryWithNeitherTitleNorAddressIsSharedAsTheAppName() throws Exception {
        screen.server.serve("/feed.xml", "application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Podcast</title><item><enclosure url=\"\" type=\"audio/mpeg\"/></item></channel></rss>");
        screen.open();
        screen.pick(screen.array("titles").length - 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("Listening to " + screen.activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void turnedWhileItsFeedIsExpandedItWaitsForThatExpansion() throws Exception {
        // The feed's second kilobyte comes a second after its first.
        screen.server.serve("/feed.xml", "application/rss+xml", screen.feed("Episode One", "Episode Two")
                .replace("<rss", "<!--" + new String(new char[2000]).replace('\0', ' ') + "--><rss"));
        screen.server.pauseMillis = 1000;
        screen.start();
        screen.host.waitFor(() -> "EXPANDING".equals(screen.playlistStatus()));
        screen.controller.recreate();
        screen.activity = screen.controller.get();
        screen.layout();
        assertNotNull(refresh().getActionView());
        screen.host.waitFor(() -> screen.recycler().getAdapter() != null
                && screen.recycler().getAdapter().getItemCount() == screen.array("titles").length + 1 && refresh().getActionView() == null);
        assertEquals(1, screen.server.count("/feed.xml"));
    }

    @Test
    public void aSaveLeftUnfinishedDoesNotHoldBackTheList() throws Exception {
        screen.host.app.getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager", 0).edit()
                .putString("STATUS", "SAVING").commit();
        screen.open();
        assertEquals("Episode One", screen.rowTitle(screen.array("titles").length - 1));
    }
}
