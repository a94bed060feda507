/*
 * When track metadata arrives, it closes dialog 3 and fills the activity's track-info fields,
 * taking title and description from the AudioItem and artist, album and year from the metadata. It
 * then opens dialog 2 and records an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class TrackMetadataCallback implements MetadataListener {

	final Audio180358 activity;
	private final AudioItem item;

	TrackMetadataCallback(Audio180358 audio180358, AudioItem audioitem) {
		activity = audio180358;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		activity.removeDialog(3);
		activity.cancelUtilityTimer();
		activity.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings.
		if (trackmetadata != null) {
			activity.trackInfoArtist = trackmetadata.artist;
			activity.trackInfoAlbum = trackmetadata.album;
			activity.trackInfoYear = trackmetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.legacyUpdateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.updateUtilityTimer();
		activity.showDialog(2);
		Analytics.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
