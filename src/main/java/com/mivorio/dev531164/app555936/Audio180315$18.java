/*
 * A fallback that swaps dialog 3 for dialog 2 showing only the item's title and description. It
 * blanks every other track info field and logs an error analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180315$18 implements Runnable {
	final Audio180315 this$0;
	final AudioItem val$item;
	
	Audio180315$18(final Audio180315 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog (3);
		this.this$0.clearTrackInfo();
		this.this$0.resetTrackInfoLoading ();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		// This runs after every field is assigned, so the dialog reflects the final values.
		this.this$0.applyTrackInfoFields ();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog (2);
		AnalyticsHelper.trackGoogleEvent ("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
