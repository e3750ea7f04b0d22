package com.pritetix.aghaniafra7islamiya;

final class Audio93057$17
	implements MetadataCallback
{

	final Audio93057 this$0;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audio93057.access$5000(this$0);
		this$0.trackTitle = item.title;
		// A null trackinfo leaves artist, album and genre as empty strings rather than null.
		if(trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackGenre = trackinfo.genre;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackDescription = item.description;
		Audio93057.access$4800(this$0);
		// trackInfoReady is set before dialog 2 is shown.
		this$0.trackInfoReady = true;
		Audio93057.access$5200(this$0);
		this$0.showDialog(2);
	}

	Audio93057$17(Audio93057 audio93057, AudioItem audioitem)
	{
		this$0 = audio93057;
		item = audioitem;
	}
}
