package com.mivorio.dev531164.app555936;

/**
 * Callback to obtain track info once it's finished loading.
 * 
 */
final class TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {
	final Audio180352 activity;
	final AudioItem item;

	TrackInfoLoadCallback(Audio180352 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo newTrackInfo) {
		activity.showTrackInfo(item, newTrackInfo);
	}

	/**
	 * An error never shows anything to the user. The text is only stored on the activity.
	 */
	@Override
	public final void onTrackInfoError(String trackInfoHtml, int streamingStatus) {
		// only these two status codes keep the returned text
		switch(streamingStatus) {
		case -1:
		case -3:
			activity.lastBadTrackInfoHtml = trackInfoHtml;
			break;
		}
	}
};
