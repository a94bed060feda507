/*
 * Shows track info built only from the AudioItem's title and description, with artist, album, year
 * and Shoutcast fields blanked. It then replaces dialog 3 with dialog 2, resets the utility timer,
 * and records an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoErrorTask implements Runnable {
    final Audio180358 activity;

    private final AudioItem item;

    TrackInfoErrorTask(Audio180358 audio180358, AudioItem audioitem) {
        activity = audio180358;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelUtilityTimer();
        activity.updateUtilityTimer();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.legacyUpdateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
