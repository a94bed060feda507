/*
 * Fallback that shows the track-info dialog with only the item's title and description, blanking
 * artist, album, year and shoutcast fields, then records an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app555936;

final class Audio180340$18 implements Runnable {
    final Audio180340 audio;
    final AudioItem item;
    
    Audio180340$18(final Audio180340 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.updateTrackInfoMessages();
        audio.bindAudioService();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are assigned before prepareTrackInfoDialog, matching the order used by the
        // metadata callback.
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
