/*
 * Forwards RemoteTrackInfoTask2 results to the owner; a successful load is passed on together with
 * the item it belongs to.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoDownloadListener implements RemoteTrackInfoTask2.DownloadListener2 {
	TrackInfoDownloadListener(Audio180307 activeActivity, AudioItem audio) {
		this.owner = activeActivity;
		this.item = audio;
	}
	
	@Override
	public final void onLoaded(TrackMetadata2 trackInfo) { 
		owner.onMetadata2Loaded(item, trackInfo);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only these two codes store the message; every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadTrackInfoHtml = errorMessage;
		}
	}

	private final AudioItem item;
	private final Audio180307 owner;
}
