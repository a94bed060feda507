/*
 * Metadata callback that closes dialog 3, refills the activity's track-info fields from the audio
 * item and the retrieved metadata, prepares the view, then shows dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180269$17
    implements MetadataListener
{

    Audio180269$17(Audio180269 audio180269, AudioItem audioitem)
    {
        activity = audio180269;
        audioItem = audioitem;
    }

    final Audio180269 activity;
    final AudioItem audioItem;

    @Override
    public final void onMetadataRetrieved(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);
        Audio180269.resetTrackInfo(activity);
        activity.trackInfoTitle = audioItem.title;
        // With null metadata, artist, album and year are blanked, so the dialog shows only the
        // item's title and description.
        if (trackmetadata != null) {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always emptied on this path, whatever the metadata holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio180269.populateTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio180269.prepareTrackInfo(activity);
        activity.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
