/*
 * Removes dialog 3 of the owning Audio93056 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.pritetix.aghaniafra7islamiya;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {
    final Audio93056 outer;

    TrackInfoErrorRunnable(Audio93056 audio93056) {
        this.outer = audio93056;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
