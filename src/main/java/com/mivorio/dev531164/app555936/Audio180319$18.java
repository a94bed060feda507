/*
 * Fallback for one audio item whose metadata couldn't be read: shows its title and path with blank
 * artist, album and genre, then opens dialog 2 and logs an error-labelled analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180319$18 implements Runnable {
	final Audio180319 outer;
	final AudioItem item;
	Audio180319$18(Audio180319 paramAudio180319,
			AudioItem paramAudioItem) {
		this.outer = paramAudio180319;
		this.item = paramAudioItem;
	}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.resetSeekBar();
			outer.updateTrackPlayedIndicator();
			outer.title = item.title;
			outer.artist = "";
			outer.album = "";
			outer.genre = "";

			outer.url = "";

			outer.path = item.path;
			outer.setTitle();
			outer.infoLoaded = true;
			outer.showDialog(2);
			AnalyticsHelper.trackGoogleEvent("Audio",
					"Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
