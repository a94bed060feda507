/*
 * Forwards metadata from a finished download to the owner's showTrackInfo, together with the item
 * the callback was created for. On error, status codes -1 and -3 store the returned html in the
 * owner's lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoCallback implements MetadataDownloader.DownloadListener2 {

	final Audio180295 owner;
	final AudioItem item;

	TrackInfoCallback(Audio180295 target, AudioItem remoteItem) {
		this.owner = target;
		this.item = remoteItem;
	}

	@Override
	public final void onLoaded(TrackMetadata2 trackMetadata) {
		this.owner.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String html, int statusCode) {
		switch (statusCode) {
			case -1: {
				this.owner.lastBadHtml = html;
				break;
			}
			case -3: {
				this.owner.lastBadHtml = html;
				break;
			}
		}
	}

}
