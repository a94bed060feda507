/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and shoutcast, then logs an error analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180325$18
	implements Runnable
{

	Audio180325$18(Audio180325 audio180325, AudioItem audioitem)
	{
		super();
		this.owner = audio180325;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.resetTrackInfoFields();
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.year = "";
		owner.shoutcast = "";
		owner.description = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio180325 owner;
	final AudioItem item;
}
