/*
 * Forwards download results for one audio item to the owning Audio180319, which shows the loaded
 * track info or keeps an error message.
 */
package com.mivorio.dev531164.app555936;

final class Audio180319$16 implements DownloadTask2.DownloadListener2 {
	final Audio180319 outer;
	final AudioItem item;
	Audio180319$16(Audio180319 paramAudio180319,
			AudioItem paramAudioItem) {
		outer = paramAudio180319;
		item = paramAudioItem;
	}

		@Override
		public final void onTrackInfoLoaded(TrackMetadata2 result) {
			outer.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String message, int errorCode) {
			// Only codes -3 and -1 store their message; every other code is ignored.
			switch (errorCode) {
				case -3:
				case -1:
					outer.errorMessage = message;
					break;
				default:
			}
		}
	}
