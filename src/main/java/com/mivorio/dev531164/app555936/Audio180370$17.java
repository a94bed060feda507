/*
 * Metadata callback that removes dialog 3 and shows dialog 2 with track info for one item. The
 * title and description come from the item; artist, album and year come from the metadata, or are
 * blank when it is null. It then logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180370$17
	implements MetadataListener
{
	final Audio180370 activity;
	final AudioItem item;

	Audio180370$17(Audio180370 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		this.activity.removeDialog(3);
		
		this.activity.resetTrackInfo();

		this.activity.trackInfoTitle = this.item.title;
		
		if (metadata != null)
		{
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
	
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		// prepareTrackInfoDialog is called after the fields and views have been filled and before
		// the dialog is shown.
		this.activity.prepareTrackInfoDialog();
    	this.activity.showDialog(2);

    	AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
