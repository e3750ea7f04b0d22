package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pritetix.aghaniafra7islamiya.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio93060's own rule: its time display blinks only while paused, also when the screen comes
 * back to a paused player, and stands still once stopped. Runs through AudioScreenTest's helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93060Test {
    private final AudioScreenTest screen = new AudioScreenTest("Audio93060");

    @Before
    public void serve() throws Exception {
        screen.serve();
    }

    @After
    public void stop() throws Exception {
        screen.stop();
    }

    /** The visibilities the current time shows over two seconds. */
    private List<Integer> timeVisibility() {
        View time = screen.activity.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            screen.idle(500);
            seen.add(time.getVisibility());
        }
        return seen;
    }

    @Test
    public void thePausedTimeStillBlinksWhenTheScreenIsOpenedAgain() throws Exception {
        screen.open();
        screen.tap(0);
        screen.click(R.id.pause);
        screen.close();
        screen.open();
        assertEquals(PlaybackState.Paused, screen.player().getState());
        List<Integer> seen = timeVisibility();
        assertTrue(seen.toString(), seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
    }

    @Test
    public void stoppingWhilePausedLeavesTheTimeShownSteadily() throws Exception {
        screen.open();
        screen.tap(0);
        screen.click(R.id.pause);
        screen.menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, screen.player().getState());
        List<Integer> seen = timeVisibility();
        assertTrue(seen.toString(), !seen.contains(View.INVISIBLE));
    }
}
