/*
 * Fills Audio180350's track info fields once metadata for the captured item has loaded, then shows
 * dialog 2 and logs an analytics event. Dialog 3 is removed and the delay stopped first. A null
 * metadata result blanks artist, album and year but keeps the item's title and description.
 */
package com.mivorio.dev531164.app555936;

final class Audio180350$17 implements MetadataListener {
    final Audio180350 this$0;
    final AudioItem val$item;

    Audio180350$17(Audio180350 audio180350, AudioItem audioItem) {
        this.this$0 = audio180350;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoDelay();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on this path even when metadata exists.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Every field is assigned before fillTrackInfoView and before showingTrackInfo is set.
        this.this$0.fillTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateStatus();
        this.this$0.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
