/*
 * Shows the track-info dialog with only the item's title and description, blanking artist, album,
 * year and Shoutcast; the analytics label marks this as the AssetFileDescriptor error path.
 */
package com.mivorio.dev531164.app555936;

final class Audio180353$18 implements Runnable {
    final Audio180353 owner;
    final AudioItem item;

    Audio180353$18(Audio180353 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio180353.clearPendingTrackInfo(owner);
        // Here the dialog is prepared before the fields are filled, unlike the metadata listener,
        // which fills the views first.
        Audio180353.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio180353.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
