package com.mivorio.dev531164.app555936;

/**
 * An object to handle the case where no track metadata could be found.
 */
final class EmptyTrackInfoRunnable implements Runnable {

	final Audio180257 owner;
	final AudioItem item;

	/**
	 * Creates a new track info listener.
	 */
	EmptyTrackInfoRunnable(Audio180257 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows the track info dialog with only the item's own title and description.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		// Here the dialog is prepared before the fields are set. refreshTrackInfoViews afterwards
		// applies the values.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// The label differs from the one in MetadataTrackInfoListener, so analytics can tell this
		// fallback path apart.
		Analytics.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

	}
}
