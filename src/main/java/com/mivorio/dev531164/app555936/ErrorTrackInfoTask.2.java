/*
 * Runnable that rebuilds the owner's track-info dialog from the item alone: it removes dialog 3,
 * sets title and description from the item, blanks artist, album, year and shoutcast, then shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class ErrorTrackInfoTask implements Runnable {

    final Audio180354 owner;
    final AudioItem item;

    ErrorTrackInfoTask(Audio180354 inst, AudioItem ai) {
        owner = inst;
        item = ai;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.cleanTrackInfo();
        // The flag is set before showDialog(2), so it is already true when the dialog is
        // requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
