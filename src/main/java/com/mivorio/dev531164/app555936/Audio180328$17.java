/*
 * Fills the activity's track-info fields for one item, taking title and description from the item
 * and artist, album and year from the loaded metadata. It then removes dialog 3, shows dialog 2
 * and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180328$17 implements MetadataListener {
    Audio180328$17(Audio180328 activity,
                   AudioItem item) {
        this.activity=activity;
        this.item=item;
    }

    final Audio180328 activity;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(final TrackMetadata metaData) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null metadata result still shows the dialog, with artist, album and year set to empty
        // strings.
        if (metaData != null) {
            activity.trackInfoArtist = metaData.artist;
            activity.trackInfoAlbum = metaData.album;
            activity.trackInfoYear = metaData.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always blanked, since this metadata does not supply it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDisplay();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoViews();
        activity.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
