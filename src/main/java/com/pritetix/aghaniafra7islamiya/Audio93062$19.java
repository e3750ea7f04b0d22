package com.pritetix.aghaniafra7islamiya;

import android.widget.Toast;

final class Audio93062$19
  implements Runnable
{
  final Audio93062 owner;
  
  Audio93062$19(Audio93062 audio)
  {
	  this.owner = audio;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
