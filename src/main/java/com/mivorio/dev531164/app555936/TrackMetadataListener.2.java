/*
 * Fills Audio180314's track-info fields for one item from loaded metadata and shows dialog 2.
 * Title and description always come from the item; artist, album and genre come from the metadata,
 * or are blank when it is null, and the comment is always blank. It also cancels the track-info
 * download and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class TrackMetadataListener implements MetadataListener {
	final AudioItem item;
	
	final Audio180314 outer;

	TrackMetadataListener(Audio180314 audio180314, AudioItem item) {
		this.outer = audio180314;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		outer.detachTrackInfoDownloadListener();
		outer.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoGenre = trackMetadata.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.loadThumb();
		outer.trackInfoReady = true;
		outer
				.cancelTrackInfoDownload();
		outer.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
