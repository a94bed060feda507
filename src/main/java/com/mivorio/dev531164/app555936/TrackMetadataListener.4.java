/*
 * Fills the owner's track info from one item when metadata retrieval completes: title and
 * description come from the item, and artist, album and year come from the metadata. It then
 * refreshes the views, marks track info as showing, swaps dialog 3 for dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev531164.app555936;

// Audio metadata listener
final class TrackMetadataListener implements MetadataListener {
    final Audio180357 owner;
    final AudioItem item;

    TrackMetadataListener(final Audio180357 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @ Override
    public final void onMetadataRetrieved(final TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        owner.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with empty artist, album and year.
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
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
