package com.pritetix.aghaniafra7islamiya;

/**
 * Per-item lookup callback. Only error codes -3 and -1 keep the returned HTML in lastBadHtml;
 * other codes are ignored.
 */
final class Audio93062$16
  implements TrackLookup.TrackCallback
{
  final Audio93062 owner;
  
  Audio93062$16(Audio93062 audio, AudioItem audioItem)
  {
	  this.owner = audio;
	  this.item = audioItem;
  }
  
  @Override
  public final void onResult(TrackResult result)
  {
    Audio93062.access$3000(this.owner, this.item, result);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    switch (errorCode)
    {
    
    case -3: 
    case -1: 
      owner.lastBadHtml = html;
      return;
    }
  }
  
  final AudioItem item;
}
