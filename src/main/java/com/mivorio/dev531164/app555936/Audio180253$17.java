/*
 * Fills the info fields of this$0 when TrackMetadata for one AudioItem arrives, then removes
 * dialog 3, shows dialog 2 and records an analytics event labelled MediaMetadata. Title and
 * description come from the item, and artist, album and year from the metadata, or empty strings
 * when it is null. infoShoutcast is cleared on each call, and access$4900, access$4600 and
 * access$5200 run in the order shown.
 */
package com.mivorio.dev531164.app555936;

final class Audio180253$17 implements MetadataListener {
    final Audio180253      this$0;
    final AudioItem item;

    Audio180253$17(Audio180253 audio180253, AudioItem audioitem) {
        this$0 = audio180253;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        Audio180253.access$4900(this$0);
        this$0.infoTitle = item.title;
        if (trackmetadata != null) {
            this$0.infoArtist = trackmetadata.artist;
            this$0.infoAlbum = trackmetadata.album;
            this$0.infoYear = trackmetadata.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        Audio180253.access$4600(this$0);
        this$0.showingTrackInfo = true;
        Audio180253.access$5200(this$0);
        this$0.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
