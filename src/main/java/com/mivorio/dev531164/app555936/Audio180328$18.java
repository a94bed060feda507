/*
 * Shows the track-info dialog for an item with only its title and description, leaves every other
 * field blank, and logs the event under the AssetFileDescriptor error label.
 */
package com.mivorio.dev531164.app555936;

final class Audio180328$18 implements Runnable {
    Audio180328$18(Audio180328 activity,
                   AudioItem item) {
        this.activity=activity;
        this.item=item;
    }

    final Audio180328 activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // The views are refreshed right after the reset and before the fields are filled;
        // updateTrackInfoDisplay then shows the new values.
        activity.updateTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDisplay();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
