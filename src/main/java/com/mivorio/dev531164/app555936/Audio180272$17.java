/*
 * Fills the host's track-info fields for one AudioItem and then shows dialog 2. Title and
 * description come from the item, artist, album and year come from the metadata, and the shoutcast
 * field is cleared.
 */
package com.mivorio.dev531164.app555936;

final class Audio180272$17 implements MetadataListener {
    final Audio180272 this$0;
    
    final AudioItem item;
    
    Audio180272$17(Audio180272 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        Audio180272.dismissLoadingState(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year are set to empty strings, so no earlier
        // track's values stay in place.
        if(metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // The view is refreshed before showingTrackInfo is set and the dialog is shown.
        Audio180272.refreshTrackInfoView(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio180272.onBeforeShowTrackInfo(this.this$0);
        this.this$0.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
