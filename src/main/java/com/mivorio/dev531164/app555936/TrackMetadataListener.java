/*
 * Fills the owner's track-info fields from received metadata. Title and description come from the
 * item; artist, album and year come from the metadata, or are empty strings when it is null. It
 * removes dialog 3, refreshes the views and layout, shows dialog 2 and records an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class TrackMetadataListener implements Listener {

	final Audio180295 owner;
	final AudioItem item;

	TrackMetadataListener(Audio180295 target, AudioItem localItem) {
		this.owner = target;
		this.item = localItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (trackMetadata != null) {
			this.owner.trackInfoArtist = trackMetadata.artist;
			this.owner.trackInfoAlbum = trackMetadata.album;
			this.owner.trackInfoYear = trackMetadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.refreshTrackInfoLayout();
		this.owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
