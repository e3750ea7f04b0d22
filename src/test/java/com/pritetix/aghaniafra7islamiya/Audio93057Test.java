package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of Audio93057 that the other audio screens don't share, run through the shared
 * screen test's helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93057Test {

    final AudioScreenTest screen = new AudioScreenTest("Audio93057");

    @Before
    public void serve() throws Exception {
        screen.serve();
    }

    @After
    public void stop() throws Exception {
        screen.stop();
    }

    /** Its blink timer is started on Paused only, also when the screen comes back to a paused player. */
    @Test
    public void theTimeBlinksOnlyWhilePausedAlsoAfterReopening() throws Exception {
        screen.open();
        screen.tap(0);
        screen.click(R.id.pause);
        screen.close();
        screen.open();
        View time = screen.activity.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            screen.idle(500);
            seen.add(time.getVisibility());
        }
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
        screen.click(R.id.stop);
        for (int i = 0; i < 4; i++) {
            screen.idle(500);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    /**
     * The progress dialog shown with no track to look up, as Android brings it back after a turn,
     * is closed with its failure toast.
     */
    @Test
    public void theProgressDialogWithoutATrackIsClosed() throws Exception {
        screen.open();
        screen.activity.showDialog(3);
        screen.layout();
        assertEquals(null, shadowOf(screen.activity).getDialogById(3));
        assertEquals(screen.activity.getString(R.string.get_track_info_failed), ShadowToast.getTextOfLatestToast());
    }
}
