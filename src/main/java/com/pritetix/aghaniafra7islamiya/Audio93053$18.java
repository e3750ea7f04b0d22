package com.pritetix.aghaniafra7islamiya;

// class version of anonymous inner class for Runnable
final class Audio93053$18 implements Runnable {
    final Audio93053 owner;
    final AudioItem item;

    Audio93053$18(Audio93053 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideProgressSpinner();
        owner.prepareTrackInfoDialog();

        // With no metadata, only title and description come from the item; every other field is
        // blanked before dialog 2 opens.
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;

        owner.showDialog(2);

    }
}
