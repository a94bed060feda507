/*
 * Callback for a metadata download for one audio item: success passes the item and its metadata to
 * the audio screen, and some error codes keep the failing response.
 */
package com.mivorio.dev531164.app555936;

final class Audio180247$16 implements MetadataDownloader.DownloadListener2 {
    final AudioItem item;

	Audio180247$16(Audio180247 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onLoadError(String html, int errorCode) {
        switch (errorCode) {
        // Only codes -3 and -1 store the html; any other code leaves lastBad7Html unchanged.
        case -3:
        case -1:
        	// Remember the response that caused the error
            audio.lastBad7Html = html;
            break;
        default:
            break;
        }
    }

	final Audio180247 audio;
}
