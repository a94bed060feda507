/*
 * Listener tied to one Audio180326 and AudioItem that passes loaded metadata to
 * Audio180326.access$2900.
 */
package com.mivorio.dev531164.app555936;

final class Audio180326$16 implements RemoteTrackInfoTask2.DownloadListener2 {

	final Audio180326 audio;
	final AudioItem item;

	Audio180326$16(Audio180326 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata2 result) {
		Audio180326.access$2900(this.audio, this.item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 keep their message in trackInfoError; other errors are dropped.
		switch (errorCode) {
			case -3:
			case -1:
				this.audio.trackInfoError = message;
				break;
			default:
				break;
		}
	}
}
