/*
 * Passes loaded track info, together with the item it belongs to, to the activity's
 * trackInfoLoaded. On error, it keeps the message only for codes -3 and -1.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoLoadCallback implements RemoteTrackInfoTask2.DownloadListener2 {
    private final Audio180324 activity;
    private final AudioItem item;
    
    TrackInfoLoadCallback(Audio180324 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onTrackInfoLoaded(TrackMetadata2 trackInfo) {
		activity.trackInfoLoaded(item, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Any other code is ignored, leaving lastBadHtml unchanged.
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = message;
			break;
		default:
			break;
		}
    }
}
