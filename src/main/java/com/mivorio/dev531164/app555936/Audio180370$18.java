/*
 * Runnable that removes dialog 3 and shows dialog 2 for one item with only its title and
 * description, leaving every other field blank. It then logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app555936;

final class Audio180370$18
	implements Runnable
{
	final Audio180370 activity;
	final AudioItem item;

	Audio180370$18(Audio180370 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		
		this.activity.resetTrackInfo();
		// This prepares the dialog before any fields are set, the reverse of the order used by the
		// metadata callback.
		this.activity.prepareTrackInfoDialog();

		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;

		this.activity.showDialog(2);

		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
