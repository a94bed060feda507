/*
 * Fills the owning Audio180349's track-info fields once metadata for one AudioItem arrives, calls
 * removeDialog(3) first and showDialog(2) last, and logs a MediaMetadata analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180349$17 implements MetadataListener {
Audio180349$17(Audio180349 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
}

@Override
public final void onMetadataRetrieved(TrackMetadata track) {
    this.this$0.removeDialog(3);
    Audio180349.access$4900(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null track still opens the dialog with artist, album and year blank; the title and
    // description always come from the item.
    if (track != null) {
        this.this$0.trackInfoArtist = track.artist;
        this.this$0.trackInfoAlbum = track.album;
        this.this$0.trackInfoYear = track.year;
    } else {
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio180349.access$4600(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio180349.access$5200(this.this$0);
    this.this$0.showDialog(2);
    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
}
final Audio180349 this$0;
final AudioItem val$item;
}
