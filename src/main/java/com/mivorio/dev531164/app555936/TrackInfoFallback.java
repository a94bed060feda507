/*
 * Shows the owner's track info dialog built only from the item's title and description, with
 * artist, album, year and shoutcast blanked, then logs an analytics event for this error path.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoFallback implements Runnable
{
	TrackInfoFallback(Audio180318 owner_, AudioItem item_)
	{
		owner = owner_;
		item = item_;
	}

	@Override
	public final void run()
	{
		// Assemble the dialog
		owner.removeDialog(3);
		owner.closeProgressDialog();
		owner.showTrackInfoIfNeeded();
		// These fields are set before showDialog(2), so the dialog reads this item's values.
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateSelectedCarouselItem();

		// Show it
		owner.showingTrackInfo = true;
		owner.showDialog(2);

		// Report the event
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio180318 owner;
	final AudioItem item;
}
