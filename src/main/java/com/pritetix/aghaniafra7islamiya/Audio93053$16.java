package com.pritetix.aghaniafra7islamiya;

// class version of anonymous inner class for TrackCallback
final class Audio93053$16 implements TrackInfoRequest.TrackCallback {
    final Audio93053 owner;
    final AudioItem item;

    Audio93053$16(Audio93053 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        owner.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String err, int stack) {
        // Only codes -3 and -1 store the message; any other code is dropped and lastBad7Html keeps
        // its previous value.
        switch (stack) {
            case -3:
            case -1:
                // keep the error text for these codes
                owner.lastBad7Html = err;

                break;
            default:
                break;
        }
    }
}
