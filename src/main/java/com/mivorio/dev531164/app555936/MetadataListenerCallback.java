/*
 * When metadata for an AudioItem arrives, fills the activity's track-info fields, swaps dialog 3
 * for dialog 2 and records an analytics event. Title and description always come from the item;
 * artist, album and year come from the metadata, or become empty strings when it is null, and
 * trackInfoShoutcast is always cleared.
 */
package com.mivorio.dev531164.app555936;

final class MetadataListenerCallback implements MetadataListener {
    final Audio180252 activity;
    final AudioItem item;

    MetadataListenerCallback(Audio180252 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata mediaMetadata) {
        this.activity.removeDialog(3);
        Audio180252.access$4900(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (mediaMetadata != null) {
            this.activity.trackInfoArtist = mediaMetadata.artist;
            this.activity.trackInfoAlbum = mediaMetadata.album;
            this.activity.trackInfoYear = mediaMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio180252.access$4600(this.activity);
        this.activity.showingTrackInfo = true;
        Audio180252.access$5200(this.activity);
        this.activity.showDialog(2);
        Analytics.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
