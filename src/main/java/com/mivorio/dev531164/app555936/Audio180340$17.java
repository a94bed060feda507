/*
 * Metadata callback for one item that removes dialog 3, fills the activity's track-info fields
 * from the item and the metadata, binds the audio service, shows dialog 2 and records an analytics
 * event labelled MediaMetadata.
 */
package com.mivorio.dev531164.app555936;

final class Audio180340$17 implements MetadataListener {
    final Audio180340 audio;
    final AudioItem item;
    
    Audio180340$17(final Audio180340 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.updateTrackInfoMessages();
        audio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year so no values from an earlier track remain;
        // title and description always come from the item.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Every track-info field is set before prepareTrackInfoDialog and showDialog are called.
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.bindAudioService();
        audio.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
