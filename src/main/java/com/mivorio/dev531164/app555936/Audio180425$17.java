/*
 * Receives a metadata lookup for one AudioItem and shows its track info: it removes dialog 3,
 * fills the host's trackInfo fields from the item and the metadata, calls the host's helpers, sets
 * showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev531164.app555936;

final class Audio180425$17 implements MetadataListener {
    final Audio180425 this$0;
    final AudioItem val$item;

    Audio180425$17(Audio180425 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        Audio180425.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // When metadata is null, artist, album and year are set to empty strings, so values from
        // an earlier track are overwritten rather than kept.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio180425.access$4600(this.this$0);
        // The flag is set before showDialog(2), so the dialog is opened with showingTrackInfo
        // already true.
        this.this$0.showingTrackInfo = true;
        Audio180425.access$5200(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
