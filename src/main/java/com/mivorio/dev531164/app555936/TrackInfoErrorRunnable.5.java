/*
 * Fills the owner's track-info fields using only the item's title and description and clears
 * artist, album, year and shoutcast. It then removes dialog 3, shows dialog 2 and records an
 * analytics event.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio180295 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio180295 target, AudioItem localItem) {
		this.owner = target;
		this.item = localItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.refreshTrackInfoLayout();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
