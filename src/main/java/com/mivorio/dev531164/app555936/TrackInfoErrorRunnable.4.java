/*
 * Used when track info cannot be read: removes dialog 3, calls onWorkDone, fills the owner's
 * track-info fields from the item alone with blank tag fields, shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio180267 owner;
	final AudioItem item;


	TrackInfoErrorRunnable(final Audio180267 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.onWorkDone();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
