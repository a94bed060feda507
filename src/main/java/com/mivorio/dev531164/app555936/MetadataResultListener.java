/*
 * A metadata callback that copies artist, album and year into the owner's track-info fields, along
 * with the item's title and description. It then refreshes the info, shows a dialog and logs an
 * analytics event.
 */
package com.mivorio.dev531164.app555936;

final class MetadataResultListener implements MetadataListener {

	MetadataResultListener(Audio180307 activeActivity, AudioItem item) {
		owner = activeActivity;
		mItem = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		owner.killDownload();
		owner.trackInfoTitle = mItem.title;
		// When the metadata is null, the three fields are blanked rather than left holding the
		// previous track's values.
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = mItem.description;

		owner.updateAudioInfo();
		owner.showingTrackInfo = true;
		owner.cancelAudioInfo();
		owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	private final Audio180307 owner;
	private final AudioItem mItem;
}
