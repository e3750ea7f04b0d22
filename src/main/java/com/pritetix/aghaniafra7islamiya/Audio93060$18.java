package com.pritetix.aghaniafra7islamiya;

final class Audio93060$18 implements Runnable {
	Audio93060$18(Audio93060 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio93060.access$5000(audio);
		Audio93060.access$5200(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio93060.access$4800(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		return;
	}
	
	final Audio93060 audio;
	final AudioItem item;
}
