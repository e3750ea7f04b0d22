package com.pritetix.aghaniafra7islamiya;

final class Audio93062$17
  implements TrackInfoCallback
{
  final Audio93062 owner;
  
  Audio93062$17(Audio93062 audio, AudioItem audioItem)
  {
	  this.owner = audio;
	  this.item = audioItem;
  
  }
  
  /**
   * Closes dialog 3 and fills the track-info fields. A null trackInfo blanks artist, album and
   * year. showingTrackInfo is set before dialog 2 opens.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    
    owner.removeDialog(3);
    Audio93062.access$5000(this.owner);
    this.owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = item.description;
    Audio93062.access$4800(this.owner);
    owner.showingTrackInfo = true;
    Audio93062.access$5200(this.owner);
    this.owner.showDialog(2);
  }
  
  final AudioItem item;
}
