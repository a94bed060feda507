/*
 * Fills the owner's track fields from loaded metadata and this item, then shows dialog 2 and logs
 * an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoMetadataListener implements MetadataListener
{
	TrackInfoMetadataListener(Audio180318 owner_, AudioItem item_)
	{
		owner = owner_;
		item = item_;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		// Assemble the dialog
		owner.removeDialog(3);
		owner.closeProgressDialog();
		owner.trackTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year left blank.
		if (metadata != null)
		{
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Shoutcast is always blank here, and the description always comes from the item.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateSelectedCarouselItem();

		// Show it
		owner.showingTrackInfo = true;
		owner.showTrackInfoIfNeeded();
		owner.showDialog(2);

		// Report the event
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio180318 owner;
	final AudioItem item;
}
