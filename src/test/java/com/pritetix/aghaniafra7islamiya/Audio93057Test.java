/*
 * A single test on Audio93057: a progress dialog shown without a pending lookup closes itself and
 * toasts get_track_info_failed.
 */
package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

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
public class Audio93057Test extends OneScreenTest {

    public Audio93057Test() {
        super("Audio93057");
    }

    /**
     * The progress dialog shown with no track to look up, as Android brings it back after a turn,
     * is closed with its failure toast.
     */
    @Test
    public void theProgressDialogWithoutATrackIsClosed() throws Exception {
        screen.open();
        // Calls showDialog(3) directly, so no lookup stands behind the dialog.
        screen.activity.showDialog(3);
        // Lets the dialog's creation and its closing run.
        screen.layout();
        assertEquals(null, shadowOf(screen.activity).getDialogById(3));
        // This message is not the unable_to_get messages that a failed lookup toasts.
        assertEquals(screen.activity.getString(R.string.get_track_info_failed), ShadowToast.getTextOfLatestToast());
    }
}
