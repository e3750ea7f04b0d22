package com.pritetix.aghaniafra7islamiya;

/**
 * Stores the stream's URL on the owner for codes -3 and -1 only; every other code is ignored.
 */
final class TrackResultCallback implements MetadataTask.ResultListener {
	final Audio93059 owner;
	final AudioItem item;

	TrackResultCallback(Audio93059 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String url, int code) {
		switch (code) {
			case -3: { owner.lastBadHtml = url; break; }
			case -1: { owner.lastBadHtml = url; break; }
			default: {
				break;
			}
		}
	}
	
}
