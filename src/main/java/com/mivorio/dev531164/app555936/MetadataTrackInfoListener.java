package com.mivorio.dev531164.app555936;

/**
 * An object to handle the event where local metadata is found.
 */
final class MetadataTrackInfoListener implements
		MetadataListener {

	final Audio180257 owner;
	final AudioItem item;

	/**
	 * Creates a new track info listener.
	 */
	MetadataTrackInfoListener(Audio180257 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Called with the track metadata, and shows the track info dialog.
	 *
	 * @param metadata The track metadata, or null if none was found.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown, the same as on the other track-info paths.
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		owner.trackInfoTitle = item.title;
		// When metadata is null the fields are set to empty strings, not null.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// There is never Shoutcast info on the local metadata path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The views are refreshed before the dialog is prepared and shown, so it opens with the
		// new values.
		owner.refreshTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
