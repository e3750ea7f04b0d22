package com.pritetix.aghaniafra7islamiya;

final class Audio93052$18
		implements Runnable {
	final Audio93052 this$0;
	final AudioItem val$item;

	Audio93052$18(Audio93052 paramPlayerActivity, AudioItem paramTrack) {
		this$0 = paramPlayerActivity;
		val$item = paramTrack;
	}

	@Override
	public final void run() {
		// Fallback with no metadata: only the title and description come from the item, and every
		// other field is cleared.
		this.this$0.removeDialog(3);
		this.this$0.removeCurrentInfoBox();
		this.this$0.setMenuVisibility();

		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		// Fields are filled before dialog 2 is shown.
		this.this$0.slideContentIfNecessary();

		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
