/*
 * Shows dialog 2 using only the item's own title and description. It removes dialog 3, resets the
 * track info state, clears the artist, album, year and shoutcast fields, and refreshes the views
 * before showing the dialog. It then logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

// Shows the track info dialog with only the item's own title and description.
final class Audio180262$18 implements Runnable {

    final Audio180262 owner;
    final AudioItem item;

    Audio180262$18(Audio180262 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        // Called here before the fields are filled in; the values set below reach the views
        // through updateTrackInfoViews.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
