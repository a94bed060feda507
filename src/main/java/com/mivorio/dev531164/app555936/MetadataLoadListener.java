/*
 * A listener for loaded track metadata. It fills the activity's track-info fields from the item
 * and the metadata, truncates them, prepares dialog 2 and shows it, then records an analytics
 * event.
 */
package com.mivorio.dev531164.app555936;

final class MetadataLoadListener implements MetadataListener {
    private final Audio180324 activity;
    private final AudioItem item;
    
    MetadataLoadListener(Audio180324 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.removeRemovableDialogs();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.truncateStrings();
        activity.showingTrackInfo = true;
        // Prepared after the fields are set and truncated, so the dialog is built from the final
        // values.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
