package com.mivorio.dev531164.app555936;

/**
 * Shows the track info with only the item's title and
 * <code>item.description</code> when the metadata could not be read.
 * 
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio180352 activity;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio180352 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.clearTrackInfo();
		// Here the dialog is prepared before the fields are set. The text is refreshed after the
		// fields are set.
		activity.prepareTrackInfoDialog();

		activity.trackInfoTitle = item.title;
		// Only the title and description come from the item. Every metadata field is blank.
		activity.trackInfoArtist = ""; //$NON-NLS-1$
		activity.trackInfoAlbum = ""; //$NON-NLS-1$
		activity.trackInfoYear = ""; //$NON-NLS-1$
		activity.trackInfoShoutcast = ""; //$NON-NLS-1$
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoText();

		activity.showingTrackInfo = true;
		activity.showDialog(2);

		Analytics.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)"); //$NON-NLS-1$ //$NON-NLS-2$
	}
};
