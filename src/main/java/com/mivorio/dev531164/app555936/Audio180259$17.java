/*
 * Fills the owner's track-info fields for one AudioItem from loaded metadata. It then shows dialog
 * 2 in place of dialog 3 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180259$17
    implements MetadataListener
{

    final Audio180259 owner;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with empty artist, album and year; title and
        // description always come from the item.
        if (trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are refreshed only after every field is set, and before the dialog is prepared and
        // shown.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio180259$17(Audio180259 audio180259, AudioItem audioitem)
    {
        owner = audio180259;
        item = audioitem;
    }
}
