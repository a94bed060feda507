package com.mivorio.dev531164.app555936;

/**
 * Shows track info when the metadata could not be read. Only the item's title and description are
 * shown.
 */
final class ErrorTrackInfoRunnable implements Runnable {
	
	final Audio180266 activity;
	final AudioItem item;
	
	ErrorTrackInfoRunnable(Audio180266 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {

		// Dismiss the progress dialog
		activity.removeDialog(3);
		
		// Stop fetching (potentially old) album art
		activity.stopAlbumArtDownload();
		
		// Remove any old information
		activity.removeTrackInfo();
		
		// Show metadata information (for the new item)
		activity.trackInfoTitle = item.title;
		// Blanked so that fields from the previously shown track do not carry over.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Get album art for the item
		activity.startAlbumArtDownload();

		// Tell the activity that we're showing track information
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
		
		Analytics.trackGoogleEvent("Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");

	}

}
