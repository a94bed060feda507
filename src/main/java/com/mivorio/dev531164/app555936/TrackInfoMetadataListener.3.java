/*
 * Fills the owner's track info fields from the item, plus the metadata when it is present, applies
 * them to the views, and shows dialog 2 after removing dialog 3. It then records an analytics
 * event.
 */
package com.mivorio.dev531164.app555936;

/**
 * Event callback implementation. Displays the retrieved track metadata in the track info dialog.
 */
final class TrackInfoMetadataListener implements MetadataListener {
		final Audio180316 owner;
		final AudioItem item;


		TrackInfoMetadataListener(Audio180316 owner, AudioItem item) {
				this.owner = owner;
				this.item = item;
		}


		@Override
		public final void onMetadata(TrackMetadata metadata) {
				owner.removeDialog(3);
				Audio180316.clearTrackInfo(owner);

				// Update global track information fields.
				owner.trackInfoTitle = item.title;
				// Null metadata sets artist, album and year to empty strings, so values from an
				// earlier track are not left showing.
				if(metadata != null) {
						owner.trackInfoArtist = metadata.artist;
						owner.trackInfoAlbum = metadata.album;
						owner.trackInfoYear = metadata.year;
				} else {
						owner.trackInfoArtist = "";
						owner.trackInfoAlbum = "";
						owner.trackInfoYear = "";
				}
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;

				Audio180316.applyTrackInfoViews(owner);


				owner.showingTrackInfo = true;
				Audio180316.prepareTrackInfoDialog(owner);
				owner.showDialog(2);

				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
		}
}
