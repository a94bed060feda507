/*
 * Provides the fallback track info built from the AudioItem alone: only the title and description
 * are filled and the other fields are blanked. It first removes dialog 3 and any pending expiry
 * work, then shows dialog 2 and logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio180240 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(final Audio180240 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.removeTrackInfoExpireDialogMessage();
        audio.loadTrackArt();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.removeTrackInfoExpireRunnable();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
