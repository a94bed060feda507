/*
 * Clears the owner's track info fields, then fills only the title and description from the item
 * and sets the other fields to empty strings. It refreshes the views, marks track info as showing,
 * swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

// Shows basic track info if there is a problem getting the file descriptor for a local file
final class TrackInfoFallback implements Runnable {
    final Audio180357 owner;
    final AudioItem item;

    TrackInfoFallback(final Audio180357 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @ Override
    final public void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The label tells this path apart from the MediaMetadata path in the analytics data.
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
