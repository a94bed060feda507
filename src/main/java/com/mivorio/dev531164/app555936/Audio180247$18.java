/*
 * Runnable that shows the track-info dialog with only the item's title and description, blanking
 * artist, album, year and shoutcast fields, after removing dialog 3.
 */
package com.mivorio.dev531164.app555936;

final class Audio180247$18 implements Runnable {
    final Audio180247 audio;
	final AudioItem item;

	Audio180247$18(Audio180247 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.dismissTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The analytics label tells this path apart from the MediaMetadata path, which fills the
        // same fields from metadata.
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
