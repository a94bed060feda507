/*
 * Takes track metadata for one AudioItem, fills the Audio180290 track-info fields, shows the
 * track-info dialog and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180290$17 implements MetadataListener
{
    final Audio180290 audio180290;
    final AudioItem                            item;

    Audio180290$17(final Audio180290 audio, final AudioItem item) {
        this.audio180290 = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(final TrackMetadata trackMetadata) {
        this.audio180290.removeDialog(3);
        // After the fields are cleared, title and description come from the item, while artist,
        // album and year come from the metadata, or are blank when it is null; the shoutcast field
        // is blank either way.
        Audio180290.clearTrackInfo(this.audio180290);
        this.audio180290.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio180290.trackInfoArtist = trackMetadata.artist;
            this.audio180290.trackInfoAlbum = trackMetadata.album;
            this.audio180290.trackInfoYear = trackMetadata.year;
        }
        else {
            this.audio180290.trackInfoArtist = "";
            this.audio180290.trackInfoAlbum = "";
            this.audio180290.trackInfoYear = "";
        }
        this.audio180290.trackInfoShoutcast = "";
        this.audio180290.trackInfoDescription = this.item.description;
        Audio180290.refreshTrackInfoViews(this.audio180290);
        this.audio180290.showingTrackInfo = true;
        // The dialog is prepared after the fields are set, and dialog 2 is shown after dialog 3
        // was removed.
        Audio180290.prepareTrackInfoDialog(this.audio180290);
        this.audio180290.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
