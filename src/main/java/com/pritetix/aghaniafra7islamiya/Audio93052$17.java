package com.pritetix.aghaniafra7islamiya;

final class Audio93052$17
		implements MetadataCallback {
	final Audio93052 this$0;
	final AudioItem val$item;

	Audio93052$17(Audio93052 paramPlayerActivity, AudioItem paramTrack) {
		this$0 = paramPlayerActivity;
		val$item = paramTrack;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo paramTrackInfoTitle) {
		this.this$0.removeDialog(3);
		this.this$0.removeCurrentInfoBox();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result clears artist, album and year to empty strings so values from an earlier
		// track are not kept.
		if (paramTrackInfoTitle != null) {
			this.this$0.trackInfoArtist = paramTrackInfoTitle.artist;
			this.this$0.trackInfoAlbum = paramTrackInfoTitle.album;
			this.this$0.trackInfoYear = paramTrackInfoTitle.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		// All fields are set before showingTrackInfo and dialog 2, so the dialog sees this item's
		// values.
		this.this$0.slideContentIfNecessary();

		this.this$0.showingTrackInfo = true;
		this.this$0.setMenuVisibility();
		this.this$0.showDialog(2);
	}
}
