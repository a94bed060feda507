/*
 * Receives loaded metadata for one AudioItem and rebuilds the owner's track-info dialog: it
 * removes dialog 3, takes title and description from the item and artist, album and year from the
 * metadata, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoCallback implements MetadataListener {

    final Audio180354 owner;
    final AudioItem item;

    TrackInfoCallback(Audio180354 inst, AudioItem ai) {
        owner = inst;
        item = ai;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metaData) {
        this.owner.removeDialog(3);
        this.owner.dismissTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (metaData != null) {
            this.owner.trackInfoArtist = metaData.artist;
            this.owner.trackInfoAlbum = metaData.album;
            this.owner.trackInfoYear = metaData.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.cleanTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
