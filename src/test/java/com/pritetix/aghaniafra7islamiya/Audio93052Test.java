/*
 * Checks that sharing an untitled episode with an empty url falls back to the app name, using the
 * shared screen helpers.
 */
package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of Audio93052 that the other audio screens do not share, run through the shared
 * screen steps of AudioScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93052Test extends OneScreenTest {

    public Audio93052Test() {
        super("Audio93052");
    }

    @Test
    public void anEntryWithNeitherTitleNorAddressIsSharedAsTheAppName() throws Exception {
        // Served before opening, so the expansion yields a single episode with no title and an
        // empty enclosure url.
        screen.server.serve("/feed.xml", "application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Podcast</title><item><enclosure url=\"\" type=\"audio/mpeg\"/></item></channel></rss>");
        screen.open();
        // That episode takes the feed entry's place, at the last index of the titles array.
        screen.pick(screen.array("titles").length - 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("Listening to " + screen.activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
