/*
 * Copies artist, album and year from the received TrackInfo into the owning Audio93056, taking
 * title and description from the stored item. It then resets the scroll, hides the spinner and
 * replaces dialog 3 with dialog 2.
 */
package com.pritetix.aghaniafra7islamiya;

final class TrackInfoListener
implements MetadataCallback {
    final AudioItem item;
    final Audio93056 outer;

    TrackInfoListener(Audio93056 audio93056, AudioItem audioItem) {
        this.outer = audio93056;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.hideRefreshSpinner();
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, just with artist, album and year left as empty
        // strings.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
