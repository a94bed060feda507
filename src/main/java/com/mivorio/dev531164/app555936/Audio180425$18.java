/*
 * Fallback that shows track info with only the item's title and description and every other field
 * blank, then logs an analytics event that names the AssetFileDescriptor error path.
 */
package com.mivorio.dev531164.app555936;

final class Audio180425$18 implements Runnable {
    final Audio180425 this$0;
    final AudioItem val$item;

    Audio180425$18(Audio180425 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio180425.access$4900(this.this$0);
        // Unlike the metadata callback, access$5200 runs here before the fields are filled.
        Audio180425.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio180425.access$4600(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
