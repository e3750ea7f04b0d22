/*
 * Hands a metadata task's result, together with the stored item, to showTrackInfo of the owning
 * Audio93056. Errors only update lastHtml, and nothing is shown to the user from here.
 */
package com.pritetix.aghaniafra7islamiya;

final class TrackMetadataListener
implements MetadataTask.ResultListener {
    final AudioItem item;
    final Audio93056 outer;

    TrackMetadataListener(Audio93056 audio93056, AudioItem audioItem) {
        this.outer = audio93056;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the URL. Other errors are dropped.
        switch (errorCode) {
            case -3: 
            case -1: {
                this.outer.lastHtml = url;
                break;
            }
        }
    }
}
