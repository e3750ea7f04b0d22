package com.pritetix.aghaniafra7islamiya;

/**
 * Swaps the wait dialog for the info dialog after filling its fields. A null result leaves
 * artist, album and year blank; title and description always come from the item.
 */
final class TrackInfoLoadedCallback implements MetadataCallback {
	final Audio93059 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio93059 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(Audio93059.DIALOG_WAIT_FOR_TRACK_INFO);
		owner.hideRefreshProgress();
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio93059.DIALOG_TRACK_INFO);
	}
}
