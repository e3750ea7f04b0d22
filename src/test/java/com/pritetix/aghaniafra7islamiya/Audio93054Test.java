package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import com.pritetix.aghaniafra7islamiya.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules particular to Audio93054, run through the shared audio screen steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93054Test {

    AudioScreenTest screen;

    @Before
    public void serve() throws Exception {
        screen = new AudioScreenTest("Audio93054");
        screen.serve();
    }

    @After
    public void stop() throws Exception {
        screen.stop();
    }

    /** Paused playback found when the screen opens (not told by a state change) blinks too. */
    @Test
    public void theTimeBlinksWhenTheScreenReopensOnPausedPlayback() throws Exception {
        screen.open();
        screen.tap(0);
        screen.click(R.id.pause);
        screen.close();
        screen.open();
        assertEquals(PlaybackState.Paused, screen.player().getState());
        View time = screen.activity.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            screen.idle(500);
            seen.add(time.getVisibility());
        }
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
    }

    /** A file whose tags can't be read closes the progress dialog and says so. */
    @Test
    public void aFileWhoseInfoCantBeReadClosesTheProgressDialog() throws Exception {
        screen.open();
        screen.server.stop();
        screen.pick(screen.indexOf("RemoteFile"), R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Robolectric's removeDialog drops the dialog without closing it, so the activity is asked.
        screen.host.waitFor(() -> shadowOf(screen.activity).getDialogById(3) == null);
        assertEquals(screen.activity.getString(R.string.unable_to_get_info_for_empty_track), ShadowToast.getTextOfLatestToast());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
