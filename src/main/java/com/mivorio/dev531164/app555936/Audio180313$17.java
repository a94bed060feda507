/*
 * When metadata for an item has loaded, removes dialog 3 and resets the owner's track-info fields.
 * It fills the title and description from the item and the artist, album and year from the
 * metadata, using empty strings when the metadata is null. It then refreshes the views, prepares
 * and shows dialog 2, and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180313$17 implements MetadataListener {
	
	final AudioItem item;
	final Audio180313 audio;
	
	Audio180313$17(Audio180313 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		
		audio.removeDialog(3);
		audio.resetTrackInfoDialog();
		
		audio.trackInfoTitle = item.title;
		
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfoViews();
		
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
		
	}
	
}
