package com.pritetix.aghaniafra7islamiya;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. None of the info fields are changed, and dialog 2 is not
 * shown.
 */
final class Audio93058$19 implements Runnable
{
	final Audio93058 outer;

	Audio93058$19(Audio93058 audio)
	{
		super();
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
