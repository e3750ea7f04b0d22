package com.pritetix.aghaniafra7islamiya;

import android.widget.Toast;

// class version of anonymous inner class for Runnable
final class Audio93053$19 implements Runnable {
    final Audio93053 owner;

    Audio93053$19(Audio93053 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // This only closes dialog 3 and reports the failure; no track info fields are touched.
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();

    }
}
