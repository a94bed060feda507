/*
 * Fallback runnable that replaces dialog 3 with track-info dialog 2 using only the item's title
 * and description. The metadata fields are emptied, and the analytics label records the
 * AssetFileDescriptor error path.
 */
package com.mivorio.dev531164.app555936;

final class Audio180311$18 implements Runnable {
    final Audio180311 audio;
    final AudioItem item;

    Audio180311$18(Audio180311 mediaplayer, AudioItem audioitem) {
        audio = mediaplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
