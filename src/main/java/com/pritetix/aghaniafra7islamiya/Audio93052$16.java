package com.pritetix.aghaniafra7islamiya;

final class Audio93052$16
		implements MetadataTask.ResultListener {
	final Audio93052 this$0;
	final AudioItem val$item;

	Audio93052$16(Audio93052 paramPlayerActivity, AudioItem paramTrack) {
		this$0 = paramPlayerActivity;
		val$item = paramTrack;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata paramTrackMetaData) {
		// Forwards the loaded metadata together with the item this listener was made for.
		this.this$0.onTrackMetaDataLoaded(this.val$item, paramTrackMetaData);
	}

	@Override
	public final void onStatus(String paramString, int paramInt) {
		// Only status codes -3 and -1 store the text in lastHtml. Every other code is ignored.
		switch (paramInt) {
			case -3:
			case -1:
				this.this$0.lastHtml = paramString;
				return;
		}
	}
}
