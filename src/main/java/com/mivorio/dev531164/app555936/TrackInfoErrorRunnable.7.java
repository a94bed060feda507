package com.mivorio.dev531164.app555936;

/**
 * Shows the track info dialog with only the item's own title and description when the metadata could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable {
		final Audio180316 owner;
		final AudioItem item;


		TrackInfoErrorRunnable(Audio180316 owner, AudioItem item) {
				this.owner = owner;
				this.item = item;
		}


		@Override
		public final void run() {
				// Same sequence as TrackInfoMetadataListener, except prepareTrackInfoDialog runs
				// before the fields are set.
				owner.removeDialog(3);
				Audio180316.clearTrackInfo(owner);
				Audio180316.prepareTrackInfoDialog(owner);

				// Fill the track info from the item alone.
				owner.trackInfoTitle = item.title;
				// These fields come only from metadata, so they are empty here.
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;

				Audio180316.applyTrackInfoViews(owner);


				owner.showingTrackInfo = true;
				owner.showDialog(2);

				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
}
