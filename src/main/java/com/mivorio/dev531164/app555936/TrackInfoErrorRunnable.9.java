/*
 * A Runnable that closes dialog 3 and fills Audio180351's track-info fields from the item alone:
 * artist, album, year and shoutcast are blank. It then refreshes the controls, marks track info as
 * showing, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio180351 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio180351 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        // Clear and fill out the track info fields
        audio.clearTrackInfo();
        // Here the layout is updated before the fields are filled and refreshed.
        audio.updateTrackInfoLayout();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Populate dialog controls with track info
        audio.refreshTrackInfo();

        // The flag is set before dialog 2 is shown.
        audio.showingTrackInfo = true;

        audio.showDialog(2);

        // STATS!
        AnalyticsHelper.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
