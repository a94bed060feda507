/*
 * Fills the activity's track-info fields for one AudioItem when metadata arrives, then shows the
 * track-info dialog. Title and description come from the item; artist, album and year come from
 * the metadata, or are blank when it is null, and the shoutcast field is always blank. It removes
 * dialog 3, shows dialog 2 and records an analytics event labelled "MediaMetadata".
 */
package com.mivorio.dev531164.app555936;

final class Audio180342$17 implements MetadataListener {
    final Audio180342 activity;
    final AudioItem itemWithInfo;
    
    Audio180342$17(Audio180342 activity, AudioItem item) {
        this.activity = activity;
        this.itemWithInfo = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        // Clearing first ensures no value from a previously shown item remains.
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.itemWithInfo.title;
        if(metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.itemWithInfo.description;
        // Views are refreshed from the fields before the dialog is prepared and shown, so it
        // displays the new values.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
