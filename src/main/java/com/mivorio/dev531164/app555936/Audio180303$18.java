/*
 * Shows the track-info dialog for one AudioItem with only its title and description filled in and
 * the other fields blank, then logs an event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app555936;

final class Audio180303$18 implements Runnable {
	
	final AudioItem val$item;
	
	final Audio180303 this$0;
	
	Audio180303$18(Audio180303 audio180303, final AudioItem audioitem) {
		super();
		this.this$0 = audio180303;
		val$item = audioitem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio180303.resetTrackInfo(this$0);
		// Unlike the metadata path, the dialog is refreshed right after the reset, before the
		// fields are filled and bound.
		Audio180303.refreshTrackInfoDialog(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio180303.bindTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
