/*
 * When metadata arrives, removes dialog 3, calls onWorkDone and fills the owner's track-info
 * fields, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoListener implements MetadataListener {
	final Audio180267 owner;

	final AudioItem item;

	TrackInfoListener(final Audio180267 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata track) {
			owner.removeDialog(3);
			owner.onWorkDone();
			owner.trackInfoTitle = item.title;
			// A null track still shows the dialog, with the artist, album and year left blank.
			if (track != null)
			{
				owner.trackInfoArtist = track.artist;
				owner.trackInfoAlbum = track.album;
				owner.trackInfoYear = track.year;
			}
			else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
			
			AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
