/*
 * Fills the owning Audio93056's track-info fields from the item alone, blanking artist, album,
 * year and shoutcast. It removes dialog 3, hides the refresh spinner and shows dialog 2.
 */
package com.pritetix.aghaniafra7islamiya;

final class NoTrackInfoRunnable
implements Runnable {
    final AudioItem trackInfoItem;
    final Audio93056 outer;

    NoTrackInfoRunnable(Audio93056 audio93056, AudioItem audioItem) {
        this.outer = audio93056;
        this.trackInfoItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.hideRefreshSpinner();
        this.outer.trackInfoTitle = this.trackInfoItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.trackInfoItem.description;
        // The scroll resets to the top so each track's info opens from its start.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
