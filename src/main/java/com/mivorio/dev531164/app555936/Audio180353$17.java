/*
 * Fills the owner's track-info fields for one item when metadata arrives, updates the views and
 * shows dialog 2.
 */
package com.mivorio.dev531164.app555936;

final class Audio180353$17 implements MetadataListener {
    final Audio180353 owner;
    final AudioItem item;

    Audio180353$17(Audio180353 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio180353.clearPendingTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null metadata leaves artist, album and year as empty strings rather than null.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Title and description always come from the item, and the Shoutcast field is cleared in
        // both branches, so values from an earlier track never carry over.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio180353.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio180353.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
