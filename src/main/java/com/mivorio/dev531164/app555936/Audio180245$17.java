/*
 * Shows the track-info dialog once metadata for an item arrives: it removes dialog 3, clears the
 * previous track info, fills the title and description from the item and the artist, album and
 * year from the metadata, and then updates the views, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180245$17 implements MetadataListener
{
    final Audio180245 audio;
    final AudioItem item;

    Audio180245$17(Audio180245 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata)
    {
        this.audio.removeDialog(3);
        Audio180245.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Without metadata, the three fields become empty strings, so no value from an earlier
        // track is shown.
        if (metadata != null)
        {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        // The fields must all be set before this call so the views show the new values;
        // showingTrackInfo is set before the dialog refresh that follows.
        Audio180245.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio180245.refreshTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
