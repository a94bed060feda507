/*
 * Passes remote track-info results to the activity. Statuses -3 and -1 store the error HTML on the
 * activity, other statuses are ignored, and metadata goes to didShowTrackInfo together with the
 * item.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoCallback implements RemoteTrackInfoTask2.DownloadListener2 {
	
	final Audio180266 activity;
	final AudioItem item;
	
	TrackInfoCallback(Audio180266 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStatus(String errorHtml, int status) {
		switch (status) {
		case -3:
		case -1:
			activity.lastBadTrackInfoHtml = errorHtml;
			break;
		}
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata2 metadata) {
		activity.didShowTrackInfo(item, metadata);
	}

}
