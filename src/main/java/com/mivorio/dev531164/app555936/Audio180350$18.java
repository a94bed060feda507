/*
 * When metadata could not be read, shows track info for the captured item with only its title and
 * description, then logs the analytics event under the AssetFileDescriptor error label.
 */
package com.mivorio.dev531164.app555936;

final class Audio180350$18 implements Runnable {
    final Audio180350 this$0;
    final AudioItem val$item;

    Audio180350$18(Audio180350 audio180350, AudioItem audioItem) {
        this.this$0 = audio180350;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoDelay();
        // Unlike the metadata path, updateStatus runs here before the fields are set and before
        // showingTrackInfo becomes true.
        this.this$0.updateStatus();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.fillTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
