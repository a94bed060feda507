/*
 * Runnable that fills the info fields of this$0 from one AudioItem alone, setting artist, album,
 * year and infoShoutcast to empty strings. It then shows dialog 2 after removing dialog 3 and
 * records an analytics event labelled Error (AssetFileDescriptor); unlike Audio180253$17, it calls
 * access$5200 before setting the fields.
 */
package com.mivorio.dev531164.app555936;

final class Audio180253$18 implements Runnable {
    final Audio180253      this$0;
    final AudioItem item;

    Audio180253$18(Audio180253 audio180253, AudioItem audioitem) {
        this$0 = audio180253;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio180253.access$4900(this$0);
        Audio180253.access$5200(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        Audio180253.access$4600(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
