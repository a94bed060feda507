/*
 * Metadata callback for one item. It removes dialog 3, advances progress, fills the outer
 * activity's track-info fields from the item and the metadata, closes the slider, shows dialog 2
 * and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180334$17 implements MetadataListener {

    final AudioItem item;
    final Audio180334 outer;

    Audio180334$17(final Audio180334 outer, final AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        outer.removeDialog(3);
        outer.progressIncrement();
        outer.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are set to empty strings, so values left from
        // an earlier track are cleared rather than shown.
        if(metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setNextScreen();
        outer.showingTrackInfo = true;
        outer.closeSlider();
        outer.showDialog(2);
        Analytics.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
