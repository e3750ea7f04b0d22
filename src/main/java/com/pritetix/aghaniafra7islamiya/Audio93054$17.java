package com.pritetix.aghaniafra7islamiya;

// class version of anonymous inner class for MetadataCallback
final class Audio93054$17 implements MetadataCallback {
    final Audio93054 owner;
    final AudioItem item;

    Audio93054$17(Audio93054 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year blanked so values
        // from an earlier track never linger.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Metadata carries no shoutcast text, so it is always cleared here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
