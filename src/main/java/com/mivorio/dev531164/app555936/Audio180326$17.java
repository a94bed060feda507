/*
 * Fills the trackInfo fields of the Audio180326 from one AudioItem and its retrieved metadata,
 * then shows dialog 2 in place of dialog 3 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180326$17 implements MetadataListener {

	final Audio180326 audio;
	final AudioItem item;

	Audio180326$17(Audio180326 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataRetrieved(final TrackMetadata metadata) {
		this.audio.removeDialog(3);
		Audio180326.access$4900(this.audio);
		this.audio.trackInfoName = this.item.name;
		if (metadata != null) {
			this.audio.trackInfoTitle = metadata.title;
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
		} else {
			// Null metadata still opens the dialog, with title, artist and album blanked so values
			// from an earlier track do not remain.
			this.audio.trackInfoTitle = "";
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
		}
		this.audio.trackInfoDetails = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio180326.access$4600(this.audio);
		this.audio.trackInfoShown = true;
		Audio180326.access$5200(this.audio);
		this.audio.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
