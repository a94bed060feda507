/*
 * Fills the activity's track-info fields from loaded metadata, with a blank artist, album and year
 * when the metadata is null, then replaces dialog 3 with dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

/**
 * Callback to obtain track metadata.
 * 
 */
final class TrackMetadataListener implements MetadataListener {
	final Audio180352 activity;
	final AudioItem item;

	TrackMetadataListener(Audio180352 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);

		// The fields are cleared first, so nothing from a previously shown track remains in the
		// dialog.
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;

		if(metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = ""; //$NON-NLS-1$
			activity.trackInfoAlbum = ""; //$NON-NLS-1$
			activity.trackInfoYear = ""; //$NON-NLS-1$
		}
		activity.trackInfoShoutcast = ""; //$NON-NLS-1$
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoText();

		// The flag is set, and the dialog is prepared, only after refreshTrackInfoText has built
		// the text from the new fields.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);

		Analytics.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata"); //$NON-NLS-1$ //$NON-NLS-2$
	}
};
