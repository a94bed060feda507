/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with every
 * other field blank, and logs an analytics event labelled "Error (AssetFileDescriptor)".
 */
package com.mivorio.dev531164.app555936;

final class Audio180342$18 implements Runnable {
    final Audio180342 activity;
    final AudioItem itemWithInfo;
    
    Audio180342$18(Audio180342 activity, AudioItem item) {
        this.activity = activity;
        this.itemWithInfo = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Unlike the metadata listener, this prepares the dialog before the fields are set;
        // updateTrackInfoViews then pushes the values to the views.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.itemWithInfo.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.itemWithInfo.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
