/*
 * Handles metadata for an item by dismissing dialog 3 and resetting the owner's track-info state.
 * It copies title and description from the item, and artist, album and year from the metadata. It
 * then refreshes the fields, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class MetadataLoadCallback implements MetadataListener
{
	final Audio180369 owner;
	final AudioItem item;
	
	MetadataLoadCallback(final Audio180369 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		owner.removeDialog(3);
		Audio180369.clearTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year instead of keeping earlier values.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio180369.updateTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		Audio180369.showTrackInfoDialog(owner);
		owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
