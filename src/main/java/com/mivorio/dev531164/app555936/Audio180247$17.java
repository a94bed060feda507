/*
 * Fills the audio screen's track-info fields from the item and its loaded metadata, then replaces
 * dialog 3 with dialog 2 and records an analytics event. When metadata is null, artist, album and
 * year are blanked rather than left at earlier values.
 */
package com.mivorio.dev531164.app555936;

final class Audio180247$17 implements MetadataListener {
    final Audio180247 audio;
	final AudioItem item;

	Audio180247$17(Audio180247 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
        audio.clearTrackInfo();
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
        // The refresh runs only after every field is assigned, so the shown values all come from
        // this item; showingTrackInfo is set before dialog 2 is shown.
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.dismissTrackInfo();
        audio.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
