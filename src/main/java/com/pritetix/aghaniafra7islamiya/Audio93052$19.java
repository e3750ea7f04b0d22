package com.pritetix.aghaniafra7islamiya;

import android.widget.Toast;

final class Audio93052$19
		implements Runnable {
	final Audio93052 this$0;

	Audio93052$19(Audio93052 paramPlayerActivity) {
		this$0 = paramPlayerActivity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Closes dialog 3. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
