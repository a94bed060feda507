/*
 * Shows the track-info dialog with only the item's title and description, clearing the artist,
 * album, year and shoutcast fields. The dialog is prepared before the fields are set and the views
 * updated, and then an analytics event with the AssetFileDescriptor error label is logged.
 */
package com.mivorio.dev531164.app555936;

final class Audio180313$18 implements Runnable {
						
	final AudioItem item;
	final Audio180313 audio;
	
	Audio180313$18(Audio180313 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		audio.removeDialog(3);
		audio.resetTrackInfoDialog();
		audio.prepareTrackInfoDialog();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfoViews();
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		
	}
	
}
