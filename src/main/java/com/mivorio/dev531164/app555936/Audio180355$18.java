/*
 * A Runnable that shows Audio180355's track info dialog with only the item's title and
 * description, leaving every other field empty, and logs the AssetFileDescriptor-error analytics
 * label.
 */
package com.mivorio.dev531164.app555936;

final class Audio180355$18
	implements Runnable
{

	Audio180355$18(Audio180355 a180355, AudioItem audioitem)
	{
		outer = a180355;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		 outer.resetTrackInfoStrings();
		 outer.removeTrackInfoDialogs();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		 outer.makeTrackInfoText();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio180355 outer;
	final AudioItem item;
}
