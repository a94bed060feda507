package com.mivorio.dev531164.app555936;

/**
 * Receives the result of loading track info.
 */
final class TrackInfoLoadCallback implements RemoteTrackInfoTask2.DownloadListener2 {

	final Audio180257 owner;
	final AudioItem item;

	/**
	 * Creates a new track info listener.
	 */
	TrackInfoLoadCallback(Audio180257 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Called when the track metadata has been loaded.
	 * @param trackInfo The track metadata.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackMetadata2 trackInfo) {
		// The item captured at construction is passed on, so the result is tied to the item that
		// was requested.
		owner.showTrackInfo(item, trackInfo);
	}

	/**
	 * Called when there's an error loading the track metadata.
	 * @param detailedError Detailed error message.
	 * @param errorCode Reason code the technical problem occurred.
	 */
	@Override
	public final void onTrackInfoError(String detailedError, int errorCode) {
		// Only codes -3 and -1 keep detailedError in owner.lastBadTrackInfoHtml. Other codes are
		// ignored.
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadTrackInfoHtml = detailedError;
				break;
			default:
				break;
		}
	}

}
