/*
 * Listens for one AudioItem's remote track-info request. On success it passes the metadata to
 * Audio180303.showTrackInfo. On result -3 or -1 it keeps the returned html in lastBadHtml.
 */
package com.mivorio.dev531164.app555936;

final class Audio180303$16 implements RemoteTrackInfoTask2.DownloadListener2 {
	
	final AudioItem val$item;
	
	final Audio180303 this$0;
	
	Audio180303$16(final Audio180303 audio180303, final AudioItem audioitem) {
		this.this$0 = audio180303;
		this.val$item = audioitem;
	}
	
	@Override
	public final void onLoadError(String html, int result) {
		switch (result) {
		case -3:
		case -1:
			this$0.lastBadHtml = html;
			break;
		// Other error codes are ignored here.
		default:
			break;
		}
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackMetadata2 trackMetadata2) {
		Audio180303.showTrackInfo(this$0, val$item, trackMetadata2);
	}
	
	
}
