/*
 * Passes a TrackInfoDownloader's result for one AudioItem back to the owning Audio180314: success
 * forwards the metadata, and some failures store the error message.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
	final AudioItem item;
	
	final Audio180314 outer;

	TrackInfoDownloadListener(Audio180314 audio180314, AudioItem item) {
		this.outer = audio180314;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(TrackMetadata2 result) {
		outer.onTrackInfoDownloaded(this.item, result);
	}

	@Override
	public final void onDownloadFailed(String error, int statusCode) {
		// Only status codes -3 and -1 store the message in trackInfoError; any other code is
		// ignored and the earlier value stays.
		switch (statusCode) {
		case -3:
		case -1: {
			outer.trackInfoError = error;
			break;
		}

		}
	}
}
