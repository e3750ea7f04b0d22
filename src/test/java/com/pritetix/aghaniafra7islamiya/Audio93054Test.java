/*
 * A single track-info test on Audio93054. With the media server stopped, a failed tag lookup must
 * close its progress dialog, toast the failure and show no info dialog.
 */
package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import com.pritetix.aghaniafra7islamiya.AudioService.PlaybackState;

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
public class Audio93054Test extends OneScreenTest {

    public Audio93054Test() {
        super("Audio93054");
    }

    /** A file whose tags can't be read closes the progress dialog and says so. */
    @Test
    public void aFileWhoseInfoCantBeReadClosesTheProgressDialog() throws Exception {
        screen.open();
        // Stopping the server makes the remote file's tag read fail.
        screen.server.stop();
        screen.pick(screen.indexOf("RemoteFile"), R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The lookup starts with a progress dialog.
        assertTrue(progress instanceof ProgressDialog);
        // Robolectric's removeDialog drops the dialog without closing it, so the activity is asked.
        screen.host.waitFor(() -> shadowOf(screen.activity).getDialogById(3) == null);
        assertEquals(screen.activity.getString(R.string.unable_to_get_info_for_empty_track), ShadowToast.getTextOfLatestToast());
        // No later dialog was shown, so no info dialog followed the failure.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
