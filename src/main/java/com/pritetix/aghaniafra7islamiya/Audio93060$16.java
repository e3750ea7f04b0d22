package com.pritetix.aghaniafra7islamiya;

final class Audio93060$16 implements TrackLoaderCallbacks.TrackCallback {
	Audio93060$16(Audio93060 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackResult(TrackResult trackResult) {
		Audio93060.access$3000(audio,item,trackResult);
	}

	@Override
	public final void onStatus(String html,int status) {
		// Only statuses -3 and -1 record the HTML; every other status is ignored.
		switch (status) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}

	final Audio93060 audio;
	final AudioItem item;
}
