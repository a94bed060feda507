/*
 * Shows track info built from the AudioItem alone. It dismisses dialog 3, takes trackInfoTitle and
 * trackInfoDescription from the item, empties the other track-info fields, shows dialog 2 and
 * records an analytics event labelled with the error path.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio180252 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio180252 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio180252.access$4900(this.activity);
        Audio180252.access$5200(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Unlike MetadataListenerCallback, this path never has metadata, so artist, album and year
        // are always empty.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio180252.access$4600(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
