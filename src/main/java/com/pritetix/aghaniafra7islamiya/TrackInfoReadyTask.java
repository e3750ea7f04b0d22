package com.pritetix.aghaniafra7islamiya;

/**
 * Gives the same display as TrackInfoLoadedCallback without fetched info: only the item's title
 * and description are shown.
 */
final class TrackInfoReadyTask implements Runnable {
	final Audio93059 owner;
	final AudioItem item;

	TrackInfoReadyTask(Audio93059 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(Audio93059.DIALOG_WAIT_FOR_TRACK_INFO);
		owner.hideRefreshProgress();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio93059.DIALOG_TRACK_INFO);
	}
}
