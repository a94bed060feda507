/*
 * Shows track info for an item without metadata: title and description come from the item, the
 * other fields are blanked, and the analytics label marks the error path.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio180369 owner;
	final AudioItem item;
	
	TrackInfoErrorRunnable(final Audio180369 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio180369.clearTrackInfoState(owner);
		// Unlike MetadataLoadCallback, this call comes before the fields are assigned.
		Audio180369.showTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio180369.updateTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
