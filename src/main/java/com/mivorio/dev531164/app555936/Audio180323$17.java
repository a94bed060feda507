/*
 * Fills the outer object's track info fields for one item once metadata arrives, then closes
 * dialog 3, shows dialog 2 and records an analytics event labelled MediaMetadata.
 */
package com.mivorio.dev531164.app555936;

final class Audio180323$17 implements MetadataListener {

	private final Audio180323 outer;
	private final AudioItem item;

	Audio180323$17(Audio180323 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(TrackMetadata metaData) {
		outer.removeDialog(3);
		Audio180323.access$4900(outer);
		outer.trackInfoTitle = item.title;
		// With no metadata, artist, album and year become empty strings rather than null, while
		// title and description still come from the item.
		if (metaData != null) {
			outer.trackInfoArtist = metaData.artist;
			outer.trackInfoAlbum = metaData.album;
			outer.trackInfoYear = metaData.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio180323.access$4600(outer);
		outer.showingTrackInfo = true;
		Audio180323.access$5200(outer);
		outer.showDialog(2);
		Analytics.track("Audio", "Show Track Info", "MediaMetadata");
	}

}
