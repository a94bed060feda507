/*
 * Callback for loaded track metadata. It closes dialog 3, then fills Audio180351's track-info
 * fields from the item's title and description plus the artist, album and year in the metadata. It
 * then refreshes the controls, updates the layout, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoMetadataListener implements MetadataListener {

    final Audio180351 audio;
    final AudioItem item;

    TrackInfoMetadataListener(Audio180351 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata track) {
        audio.removeDialog(3);

        // Clear and fill out the track info fields
        audio.clearTrackInfo();

        audio.trackInfoTitle = item.title;
        // A null track leaves artist, album and year as empty strings rather than null.
        if (track != null) {
            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Populate dialog controls with track info
        audio.refreshTrackInfo();

        audio.showingTrackInfo = true;
        // The layout update comes after showingTrackInfo is set and before the dialog is shown.
        audio.updateTrackInfoLayout();
        audio.showDialog(2);

        // Stats...
        AnalyticsHelper.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
