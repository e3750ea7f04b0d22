/*
 * Two track-info tests on Audio93058. In the first, a failed tag read toasts and opens no info
 * dialog. In the second, a file's info shown after the stream's carries no leftover station
 * status, even across a recreation.
 */
package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The track-info rules of Audio93058's own, run through AudioScreenTest's steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93058Test extends OneScreenTest {

    public Audio93058Test() {
        super("Audio93058");
    }

    @Test
    public void aFileWhoseTagsCantBeReadIsReportedWithoutAnInfoDialog() throws Exception {
        screen.open();
        screen.server.stop();
        screen.pick(screen.indexOf("RemoteFile"), R.string.audio_context_menu_track_info);
        // The failure shows up as the unable_to_get_track_info toast.
        screen.host.waitFor(() -> screen.activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // Gives any late dialog time to appear before the check.
        screen.layout();
        // The info dialog is the one with a title_text view, and no shown dialog may have it.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertNull(dialog.findViewById(R.id.title_text));
    }

    @Test
    public void aFilesInfoShowsNoStationStatusLeftFromTheStream() throws Exception {
        screen.open();
        screen.server.serve("/7.html", "text/html", "<html><body>3,1,10,100,5,128,Song of the Hour</body></html>");
        screen.pick(screen.indexOf("LiveStream"), R.string.audio_context_menu_track_info);
        // Index 4 is the station status field, which is shown for the stream.
        assertNotEquals("-", screen.trackInfo().get(4));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Turned between the two, so the file's info dialog is made afresh.
        screen.controller.recreate();
        screen.activity = screen.controller.get();
        // Waits until the recreated activity shows its rows.
        screen.host.waitFor(() -> screen.recycler().getAdapter() != null && screen.recycler().getAdapter().getItemCount() > 0);
        // Row 0 is a file, so its info must hide the status field, which reads as "-".
        screen.pick(0, R.string.audio_context_menu_track_info);
        assertEquals("-", screen.trackInfo().get(4));
    }
}
