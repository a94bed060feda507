/*
 * Fallback for when metadata can't be read: it shows the track-info dialog with only the item's
 * title and description, leaves the other fields blank, and logs the failure to analytics.
 */
package com.mivorio.dev531164.app555936;

final class Audio180363$18 implements Runnable
{
final Audio180363 outer;
final AudioItem item;

	Audio180363$18(Audio180363 audio180363, AudioItem audioitem)
	{
		outer = audio180363;
		item = audioitem;
	}

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Unlike the metadata path, this prepares the dialog before the fields are filled;
        // updateTrackInfoViews then applies them.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
