package com.mivorio.dev531164.app555936;

/**
 * Fallback for when track info cannot be read. It shows the same info dialog as the metadata path,
 * with only the item's title and description and every other field blank, and logs the event under
 * an error label.
 */
final class Audio180334$18 implements Runnable {

    final AudioItem item;
    final Audio180334 outer;

    Audio180334$18(final Audio180334 outer, final AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.progressIncrement();
        outer.closeSlider();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setNextScreen();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
