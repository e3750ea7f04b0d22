package com.pritetix.aghaniafra7islamiya;

final class Audio93062$18
  implements Runnable
{
  final Audio93062 owner;
  
  Audio93062$18(Audio93062 audio, AudioItem audioItem)
  {
	  this.owner = audio;
	  this.item = audioItem;
  }
  
  /**
   * Same steps as the track-info callback, but without lookup data: only title and description
   * come from the item, and the other fields are blank.
   */
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio93062.access$5000(this.owner);
    Audio93062.access$5200(this.owner);
    this.owner.trackInfoTitle = item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = item.description;
    Audio93062.access$4800(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
  
  final AudioItem item;
}
