/*
 * Fills the owner's track-info fields from loaded metadata for one item, shows dialog 2 after
 * removing dialog 3, and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180363$17 implements MetadataListener
{
final Audio180363 outer;
final AudioItem item;

	Audio180363$17(Audio180363 audio180363, AudioItem audioitem)
	{
		outer = audio180363;
		item = audioitem;
	}

@Override
public final void onMetadataLoaded(TrackMetadata metadata)
{
	outer.removeDialog(3);
	outer.resetTrackInfo();
	outer.trackInfoTitle = item.title;
	// When metadata is missing, artist, album and year are set to empty strings, so values from an
	// earlier track never show.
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
	outer.updateTrackInfoViews();
	// The flag and the field values are set before the dialog is prepared and shown.
	outer.showingTrackInfo = true;
	outer.prepareTrackInfoDialog();
	outer.showDialog(2);
	AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
}
}
