/*
 * Hands a loaded track's metadata, together with its item, to the owner for display. On an error,
 * the HTML is kept only for codes -1 and -3.
 */
package com.mivorio.dev531164.app555936;

final class TrackLoadListener implements DownloadListener2 {
	final Audio180345 owner;
	final AudioItem item;

	TrackLoadListener(final Audio180345 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackMetadata2 trackInfo) {
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onLoadError(final String errorHtml, final int errorCode) {
		// Any other code is ignored, so the HTML kept last stays unchanged.
		switch (errorCode) {
		case -1: 
		case -3: 
			owner.lastBadHtml = errorHtml;
			break;
		}
	}
}
