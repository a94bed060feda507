package com.mivorio.dev531164.app555936;

/**
 * Receives Audio180290's live-stream status lookup for one item.
 */
final class TrackInfoConnectionListener2 implements RemoteTrackInfoTask2.DownloadListener2 {
	final Audio180290 owner;
	final AudioItem item;

	TrackInfoConnectionListener2(final Audio180290 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackMetadata2 metadata) {
		owner.loadTrackInfo(item, metadata);
	}

	/**
	 * After codes -1 and -3 the stream is not asked again. Every failure shows the empty status.
	 */
	@Override
	public final void onError(final String url, final int code) {
		if (code == RemoteTrackInfoTask2.ERROR_INVALID_HTML || code == RemoteTrackInfoTask2.ERROR_HTTP) {
			owner.lastBadInfoHtml = url;
		}
		owner.loadTrackInfo(item, TrackMetadata2.empty());
	}
}
