package com.pritetix.aghaniafra7islamiya;

import android.widget.Toast;

/**
 * Removes the wait dialog and toasts an error. Toast needs a Looper thread, so this must run on the
 * UI thread.
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio93059 owner;

	TrackInfoErrorTask(Audio93059 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(Audio93059.DIALOG_WAIT_FOR_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
