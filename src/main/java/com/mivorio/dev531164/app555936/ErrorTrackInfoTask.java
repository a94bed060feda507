/*
 * A Runnable used when track metadata cannot be read. It closes dialog 3 and the removable
 * dialogs, then shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and Shoutcast, and records an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class ErrorTrackInfoTask implements Runnable {
    private final Audio180324 activity;
    private final AudioItem item;
    
    ErrorTrackInfoTask(Audio180324 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.removeRemovableDialogs();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Truncation runs after every field is assigned, so it covers the item's title and
        // description too.
        activity.truncateStrings();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
