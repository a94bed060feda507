package com.mivorio.dev531164.app555936;

/**
 * Fills the track info fields from the metadata, falling back to the item's own title and
 * description.
 */
final class MetadataCallback implements MetadataListener {
	
	final Audio180266 activity;
	final AudioItem item;
	
	MetadataCallback(Audio180266 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {

		// Dismiss the progress dialog
		activity.removeDialog(3);

		// Stop fetching (potentially old) album art
		activity.stopAlbumArtDownload();

		activity.trackInfoTitle = item.title;
		if(metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			// With no metadata these fields are blanked, so values from the previous track are not
			// shown.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Get album art for the item
		activity.startAlbumArtDownload();

		// Tell the activity that we're showing track information
		activity.showingTrackInfo = true;

		activity.removeTrackInfo();
		activity.showDialog(2);

		Analytics.trackGoogleEvent("Audio",
				"Show Track Info",
				"MediaMetadata");

	}

}
