/*
 * Fills the owner's track fields from a retrieved TrackMetadata and the AudioItem, then shows them
 * in dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180322$17 implements MetadataListener {
		
	final Audio180322 owner;
	final AudioItem item;

	Audio180322$17(Audio180322 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadataRetrieved(final TrackMetadata metadata) {
		
		// Dialog 3 is removed and old values cleared before new ones are set.
		owner.removeDialog(3);
		owner.clearTrackInfo();
	    
	    // Set up details
	    owner.trackTitle = this.item.title;
		// A null metadata result still shows the item's title and description, with artist, album
		// and genre left empty; the year is always empty.
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackGenre = metadata.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackYear = "";
	    owner.trackDescription = this.item.description;
	
	    // Prepare and display
	    owner.prepareTrackInfo();
	    owner.showingTrackInfo = true;
	    owner.refreshTrackInfoView();
	    owner.showDialog(2);
	    
	    AnalyticsHelper.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	    
	}
}
