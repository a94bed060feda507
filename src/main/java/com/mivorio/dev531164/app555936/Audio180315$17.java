/*
 * Handles metadata for one audio item. It rebuilds the owner's track info fields from the item's
 * title and description and from the metadata's artist, album and year, then swaps dialog 3 for
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180315$17 implements MetadataListener {
	final Audio180315 this$0;
	final AudioItem val$item;
	
	Audio180315$17(final Audio180315 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata tm) {
		this.this$0.removeDialog (3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (tm != null) {
			this.this$0.trackInfoArtist = tm.artist;
			this.this$0.trackInfoAlbum = tm.album;
			this.this$0.trackInfoYear = tm.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.applyTrackInfoFields ();
		this.this$0.showingTrackInfo = true;
		this.this$0.resetTrackInfoLoading ();
		this.this$0.showDialog (2);
		AnalyticsHelper.trackGoogleEvent ("Audio", "Show Track Info", "MediaMetadata");
	}
}
