/*
 * Fallback for one AudioItem that swaps dialog 3 for dialog 2 showing only the item's name and
 * description. It blanks title, artist, album and details, and logs an analytics event naming the
 * AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app555936;

final class Audio180326$18 implements Runnable {

	final Audio180326 audio;
	final AudioItem item;

	Audio180326$18(Audio180326 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio180326.access$4900(this.audio);
		Audio180326.access$5200(this.audio);
		this.audio.trackInfoName = this.item.name;
		this.audio.trackInfoTitle = "";
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoDetails = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio180326.access$4600(this.audio);
		this.audio.trackInfoShown = true;
		this.audio.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
