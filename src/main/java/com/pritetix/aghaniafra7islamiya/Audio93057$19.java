package com.pritetix.aghaniafra7islamiya;

import android.widget.Toast;

final class Audio93057$19
	implements Runnable
{

	final Audio93057 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio93057$19(Audio93057 audio93057)
	{
		this$0 = audio93057;
	}
}
