/*
 * Shows only the AudioItem's title and description in dialog 2, with every other track field
 * empty, after closing dialog 3, and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180322$18 implements Runnable {

	final Audio180322 owner;
	final AudioItem item;
	
	Audio180322$18(Audio180322 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		// We can only get the track title and description
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Unlike the metadata path, refreshTrackInfoView runs here before the new values are
		// assigned.
		owner.refreshTrackInfoView();
	    owner.trackTitle = this.item.title;
	    owner.trackArtist = "";
	    owner.trackAlbum = "";
	    owner.trackGenre = "";
	    owner.trackYear = "";
	    owner.trackDescription = this.item.description;
	    // Prepare and display
	    owner.prepareTrackInfo();
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	    
	    AnalyticsHelper.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
