/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and shoutcast left blank, and logs the AssetFileDescriptor error label.
 */
package com.mivorio.dev531164.app555936;

final class Audio180290$18 implements Runnable
{
    final Audio180290 audio180290;
    final AudioItem                            item;

    Audio180290$18(final Audio180290 audio, final AudioItem item) {
        this.audio180290 = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio180290.removeDialog(3);
        Audio180290.clearTrackInfo(this.audio180290);
        // prepareTrackInfoDialog is called here before the fields are set, the reverse of the
        // order used in Audio180290$17.
        Audio180290.prepareTrackInfoDialog(this.audio180290);
        this.audio180290.trackInfoTitle = this.item.title;
        this.audio180290.trackInfoArtist = "";
        this.audio180290.trackInfoAlbum = "";
        this.audio180290.trackInfoYear = "";
        this.audio180290.trackInfoShoutcast = "";
        this.audio180290.trackInfoDescription = this.item.description;
        Audio180290.refreshTrackInfoViews(this.audio180290);
        this.audio180290.showingTrackInfo = true;
        this.audio180290.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
