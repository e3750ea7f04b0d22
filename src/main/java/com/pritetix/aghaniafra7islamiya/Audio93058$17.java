package com.pritetix.aghaniafra7islamiya;

/**
 * Fills the info fields for one item. If trackInfo is null, artist, album and year are blanked,
 * and the comment is always blank.
 */
final class Audio93058$17 implements TrackInfoCallback
{
	final Audio93058 outer;
	final AudioItem item;
	
	Audio93058$17(Audio93058 audio, AudioItem audioItem)
	{
		super();
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio93058.access$5000(outer);
		outer.infoTitle = item.title;
		if (trackInfo != null)
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audio93058.access$4800(outer);
		// infoAvailable is set before dialog 2 is shown.
		outer.infoAvailable = true;
		Audio93058.access$5200(outer);
		outer.showDialog(2);
	}
}
