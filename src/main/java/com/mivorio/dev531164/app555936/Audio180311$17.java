/*
 * Metadata listener for one track that removes dialog 3, refills the player's track-info fields,
 * and then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180311$17 implements MetadataListener {
    final Audio180311 audio;
    final AudioItem item;

    Audio180311$17(Audio180311 mediaplayer, AudioItem audioitem) {
        audio = mediaplayer;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // Without metadata, artist, album and year become empty strings, so the dialog shows
        // blanks instead of nulls.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always empty on this path, and the title and description always
        // come from the item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
