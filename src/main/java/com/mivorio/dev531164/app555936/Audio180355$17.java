/*
 * Fills Audio180355's track info fields from loaded metadata and then shows the track info dialog.
 * When the metadata is null, artist, album and year fall back to empty strings. The title and
 * description always come from the item, and the shoutcast field is cleared. Before showing the
 * dialog it rebuilds the text, removes old dialogs and logs a MediaMetadata analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180355$17 implements MetadataListener
{
	final Audio180355 outer;
	final AudioItem item;
	
	 Audio180355$17(Audio180355 a180355, AudioItem audioitem)
	{
		outer = a180355;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata1)
	{
		outer.removeDialog(3);
		 outer.resetTrackInfoStrings();
		outer.trackInfoTitle = item.title;
		if (metadata1 != null)
		{
			outer.trackInfoArtist = metadata1.artist;
			outer.trackInfoAlbum = metadata1.album;
			outer.trackInfoYear = metadata1.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		 outer.makeTrackInfoText();
		outer.showingTrackInfo = true;
		 outer.removeTrackInfoDialogs();
		outer.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
