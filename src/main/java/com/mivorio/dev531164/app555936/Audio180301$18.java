/*
 * Fallback that shows the track-info dialog with only the item title and description, blanks the
 * other fields, and logs the error variant of the analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180301$18
implements Runnable
{
	final AudioItem item;
	final Audio180301 owner;

	Audio180301$18(Audio180301 param, AudioItem param2)
	{
		owner = param;
		item = param2;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio180301.rebuildTrackInfoDialog(owner);
		// updateTrackInfo runs here before the fields are filled, while the metadata callback runs
		// it after setting them.
		Audio180301.updateTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoYear = "";
		owner.trackInfoDescription = item.description;
		Audio180301.fixupArtworkAndTrackInfo(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
