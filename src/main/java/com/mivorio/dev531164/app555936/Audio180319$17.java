/*
 * Shows the loaded metadata of one audio item: closes dialog 3, takes title and path from the item
 * and the other fields from the result, then opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180319$17 implements MetadataListener {
	final Audio180319 outer;
	final AudioItem item;
	Audio180319$17(Audio180319 paramAudio180319, AudioItem paramAudioItem) {
		this.outer = paramAudio180319;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata result) {
		outer.removeDialog(3);
		outer.resetSeekBar();
		outer.title = item.title;
		if (result != null) {
			outer.artist = result.artist;
			outer.album = result.album;
			outer.genre = result.genre;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}

		outer.url = "";

		outer.path = item.path;

		outer.setTitle();
		outer.infoLoaded = true;
		outer.updateTrackPlayedIndicator();
		outer.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio",
				"Show Track Info", "MediaMetadata");
	}
}
