/*
 * Callback for one item's remote track info lookup: a successful result is passed with the item to
 * Audio180323.access$2900, and failure statuses -3 and -1 keep the returned HTML on the outer
 * object.
 */
package com.mivorio.dev531164.app555936;

final class Audio180323$16 implements RemoteTrackInfoTask.LoadCallback {

	private final Audio180323 outer;
	private final AudioItem item;

	Audio180323$16(Audio180323 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onLoadFailed(String html, int status) {
		// Any other status leaves lastBadTrackHtml unchanged.
		switch (status) {
			case -3:
			case -1:
				outer.lastBadTrackHtml = html;
		}
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) {
		Audio180323.access$2900(outer, item, trackInfo);
	}

}
