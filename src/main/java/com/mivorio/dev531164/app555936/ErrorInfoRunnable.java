/*
 * Fills the owner's track-info fields from the item's title and description only, blanks the other
 * fields, then removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class ErrorInfoRunnable implements Runnable {
	final Audio180345 owner;
	final AudioItem item;

	ErrorInfoRunnable(final Audio180345 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.updateTrackInfoLine();
		this.owner.createPlayIntent();
		this.owner.trackInfoTitle = this.item.title;
		// Blanking these fields replaces any values left over from an earlier track.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.fixTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
