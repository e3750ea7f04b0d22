/*
 * Three tests on the Audio93053 screen. They cover the downloaded mark for a file that has
 * vanished, pausing a streamed remote track from its row, and the share text for an untitled
 * episode.
 */
package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pritetix.aghaniafra7islamiya.AudioService.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of Audio93053 that the other screens don't share, run through the shared screen
 * test's steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93053Test extends OneScreenTest {

    public Audio93053Test() {
        super("Audio93053");
    }

    /** With the cache on, a download whose file has gone from storage is no longer marked downloaded. */
    @Test
    public void aDownloadWhoseFileIsGoneIsRemoteAgain() throws Exception {
        screen.open();
        int remote = screen.indexOf("RemoteFile");
        screen.pick(remote, R.string.audio_context_menu_download);
        screen.host.waitFor(() -> screen.activity.getString(R.string.row_downloaded).equals(screen.status(remote)));
        // Removes the cached file outside the app; the assertion also proves the file was there.
        assertTrue(screen.cached(screen.remoteUrl()).delete());
        // The row is expected to read remote only after another row has been tapped.
        screen.tap(0);
        screen.host.waitFor(() -> screen.activity.getString(R.string.row_remote).equals(screen.status(remote)));
    }

    /** The cache entry of the track being played follows the player, so its row offers to pause it. */
    @Test
    public void theStreamingRemoteTrackIsPausedFromItsRow() throws Exception {
        screen.open();
        int remote = screen.indexOf("RemoteFile");
        screen.tap(remote);
        // The pause entry is looked for only once the cache service reports this url as STREAMING.
        screen.host.waitFor(() -> screen.host.service(AudioCacheService.class).getState(screen.remoteUrl()) == CacheItem.CacheState.STREAMING);
        screen.pick(remote, R.string.audio_context_menu_pause);
        // Picking pause from the row pauses the player itself.
        assertEquals(PlaybackState.Paused, screen.player().getState());
    }

    /** A track with neither title nor address is shared as listening to the app. */
    @Test
    public void anEpisodeWithNeitherTitleNorAddressSharesTheAppName() throws Exception {
        // An item with no title and an empty enclosure url becomes the only episode, at the last
        // index of the titles array.
        screen.server.serve("/feed.xml", "application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>"
                + "<item><enclosure url=\"\" type=\"audio/mpeg\"/></item></channel></rss>");
        screen.open();
        screen.pick(screen.array("titles").length - 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        // Here the app name is spelled out instead of read from resources.
        assertEquals("Listening to Aghani Afra7 Islamiya", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
