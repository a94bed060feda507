/*
 * Handles media metadata for a track. It removes dialog 3 and the pending expiry message and
 * runnable, then fills the track-info fields from the item's title and description plus the
 * metadata's artist, album and year. Finally it loads the art, shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoMetadataListener implements MetadataListener {
    final Audio180240 audio;
    final AudioItem item;

    TrackInfoMetadataListener(final Audio180240 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.removeTrackInfoExpireDialogMessage();
        audio.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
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
        audio.removeTrackInfoExpireRunnable();
        audio.showingTrackInfo = true;
        audio.loadTrackArt();
        audio.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
