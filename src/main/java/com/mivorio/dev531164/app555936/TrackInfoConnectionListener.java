package com.mivorio.dev531164.app555936;

/**
 * Receives Audio180290's tag lookup (asset or remote file) for one item and shows dialog 2.
 */
final class TrackInfoConnectionListener implements MetadataListener {
	final Audio180290 owner;
	final AudioItem item;

	TrackInfoConnectionListener(final Audio180290 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Without tags the artist, album and year are blanked, so an earlier track's details never
	 * show.
	 */
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = metadata != null ? metadata.artist : "";
		owner.trackInfoAlbum = metadata != null ? metadata.album : "";
		owner.trackInfoYear = metadata != null ? metadata.year : "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
