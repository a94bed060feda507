/*
 * When metadata arrives, copies its artist, album and year into the owner's track-info fields
 * alongside the item's title and description, then swaps dialog 3 for dialog 2 and logs the event.
 */
package com.mivorio.dev531164.app555936;

final class MetadataLoadListener implements MetadataListener {
	final Audio180345 owner;
	final AudioItem item;

	MetadataLoadListener(final Audio180345 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackInfo) {
		this.owner.removeDialog(3);
		this.owner.updateTrackInfoLine();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.fixTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.createPlayIntent();
		this.owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
