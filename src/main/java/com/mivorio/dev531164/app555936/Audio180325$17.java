/*
 * When metadata arrives, this listener fills the owner's track fields from the captured item and
 * the metadata, swaps dialog 3 for dialog 2, then logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180325$17
	implements MetadataListener
{

	Audio180325$17(Audio180325 audio180325, AudioItem audioitem)
	{
		super();
		this.owner = audio180325;
		this.item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.title = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackmetadata != null)
		{
			owner.artist = trackmetadata.artist;
			owner.album = trackmetadata.album;
			owner.year = trackmetadata.year;
		} else
		{
			owner.artist = "";
			owner.album = "";
			owner.year = "";
		}
		owner.shoutcast = "";
		owner.description = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoFields();
		owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio180325 owner;
	final AudioItem item;
}
