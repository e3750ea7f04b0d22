/*
 * A single test on Audio93059. When the remote file answers 404, the info dialog still opens with
 * the row's own title and description, and the failure is toasted.
 */
package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * What Audio93059's own track info code does beyond the jobs all audio screens share, run on the
 * screen as a user would with AudioScreenTest's steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93059Test extends OneScreenTest {

    public Audio93059Test() {
        super("Audio93059");
    }

    @Test
    public void aFileWhoseTagsCantBeReadIsReportedAndShowsItsOwnFields() throws Exception {
        screen.open();
        int remote = screen.indexOf("RemoteFile");
        // An empty 404 makes the tag read fail.
        screen.server.serve("/media/remote.mp3", 404, "text/plain", new byte[0]);
        screen.pick(remote, R.string.audio_context_menu_track_info);
        // Artist, album, year and station status are hidden; the title and description come from
        // the screen's arrays.
        assertEquals(Arrays.asList(screen.array("titles")[remote], "-", "-", "-", "-", screen.array("descriptions")[remote]),
                screen.trackInfo());
        assertEquals(screen.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
