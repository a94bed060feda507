/*
 * When metadata arrives for an AudioItem, it fills the owning Audio180292's track-info fields and
 * starts the album-art thread. It then replaces dialog 3 with dialog 2 and records an analytics
 * event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180292$17
        implements MetadataListener
{
    final Audio180292 this$0;
    final AudioItem item;

    Audio180292$17(Audio180292 audio180292, AudioItem audioitem)
    {
        this$0 = audio180292;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this$0.removeDialog(3);
        this$0.setupMediaSession();
        this$0.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, and the description comes from the item
        // rather than from the metadata.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.setTrackInfoAlbumArtThread();
        this$0.showingTrackInfo = true;
        this$0.closeOpenTrackInfoSources();
        this$0.showDialog(2);
        // The "MediaMetadata" label records which source supplied the info.
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
