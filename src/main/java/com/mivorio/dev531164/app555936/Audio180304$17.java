/*
 * Handles loaded metadata for one item by removing dialog 3, cleaning up, filling the owner's
 * track-info fields from the item and the metadata, then showing dialog 2 and recording an
 * analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180304$17 implements MetadataListener {

    final AudioItem item;
    final Audio180304 owner;
    
    Audio180304$17(final Audio180304 owner, final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {

        owner.removeDialog(3);
        
        owner.metadataCleanup();

        owner.trackInfoTitle = item.title;

        // Null metadata blanks artist, album and year instead of leaving values from an earlier
        // track in place.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        
        owner.trackInfoDescription = item.description;

        owner.readFromMetadataExtractor();
        
        // The flag is set before the dialog is shown so the owner knows track info is on screen.
        owner.showingTrackInfo = true;
        owner.completeShowDialog();
        owner.showDialog(2);

        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
