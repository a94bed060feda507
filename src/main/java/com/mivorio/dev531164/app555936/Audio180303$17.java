/*
 * Handles loaded metadata for one AudioItem. It removes dialog 3, resets the activity's track-info
 * fields and refills them from the item and the metadata. It then binds and refreshes them, shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180303$17 implements MetadataListener {
	
	final AudioItem val$item;
	
	final Audio180303 this$0;
	
	Audio180303$17(Audio180303 audio180303, AudioItem audioitem) {
		super();
		this.this$0 = audio180303;
		val$item = audioitem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		this$0.removeDialog(3);
		Audio180303.resetTrackInfo(this$0);
		this$0.trackInfoTitle = val$item.title;
		// Without metadata, artist, album and year are set to empty strings rather than left null.
		if (trackmetadata != null) {
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio180303.bindTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		Audio180303.refreshTrackInfoDialog(this$0);
		this$0.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
