/*
 * Shows dialog 2 for an item using only its title and description, clearing the other fields, and
 * logs an analytics event that labels this as the error path.
 */
package com.mivorio.dev531164.app555936;

final class Audio180272$18 implements Runnable {
    final Audio180272 this$0;
    
    final AudioItem item;
    
    Audio180272$18(Audio180272 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio180272.dismissLoadingState(this.this$0);
        // Here onBeforeShowTrackInfo runs before the fields are filled, while the metadata
        // listener calls it after the refresh.
        Audio180272.onBeforeShowTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio180272.refreshTrackInfoView(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
