package com.pritetix.aghaniafra7islamiya;

/**
 * Passes metadata results to the activity.
 */
final class TrackMetadataListener
implements TrackInfoCallback {
    final AudioItem item;
    final Audio93056 outer;

    TrackMetadataListener(Audio93056 audio93056, AudioItem audioItem) {
        this.outer = audio93056;
        this.item = audioItem;
    }

    @Override
    public final void onComplete(TrackMetadata trackMetadata) {
        // Only a failed lookup keeps the stream's url, so it is not asked again, and is reported.
        if (trackMetadata == null) {
            this.outer.lastHtml = this.item.url;
            new TrackInfoErrorRunnable(this.outer).run();
        }
        this.outer.showTrackInfo(this.item, trackMetadata);
    }
}
