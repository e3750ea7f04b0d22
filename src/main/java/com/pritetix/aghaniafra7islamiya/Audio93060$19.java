package com.pritetix.aghaniafra7islamiya;

import android.widget.Toast;

final class Audio93060$19 implements Runnable {
	Audio93060$19(Audio93060 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows only a toast; the info dialog is not opened.
		audio.removeDialog(3);
		Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
		return;
	}

	
	final Audio93060 audio;
}
