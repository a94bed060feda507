/*
 * Fallback that opens the track-info dialog with only the AudioItem's title and description,
 * blanks artist, album, year and shoutcast, and logs an AssetFileDescriptor error event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180349$18 implements Runnable {
Audio180349$18(Audio180349 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
}

@Override
public final void run() {
    this.this$0.removeDialog(3);
    Audio180349.access$4900(this.this$0);
    // Unlike the metadata callback, access$5200 runs here before the fields are set.
    Audio180349.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio180349.access$4600(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
}
final Audio180349 this$0;
final AudioItem val$item;
}
