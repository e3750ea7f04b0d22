package com.pritetix.aghaniafra7islamiya;

final class Audio93060$17 implements TrackInfoCallback {
	Audio93060$17(Audio93060 audio,AudioItem item) {
		this.audio = audio;
		this.item = item; 
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio93060.access$5000(audio);
		audio.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared, since this info does not come from a stream.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio93060.access$4800(audio);
		audio.showingTrackInfo = true;
		Audio93060.access$5200(audio);
		// Dialog 3 is removed first so it does not stay up behind dialog 2.
		audio.showDialog(2);
		return;
	}

	final Audio93060 audio;
	final AudioItem item; 
}
