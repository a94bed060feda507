/*
 * Forwards track info for one audio item to the owning Audio180315. It keeps the downloaded HTML
 * only when the download ends with result -3 or -1.
 */
package com.mivorio.dev531164.app555936;

final class Audio180315$16 implements RemoteTrackInfoTask2.DownloadListener2 {
	final Audio180315 this$0;
	final AudioItem val$item;

	Audio180315$16(final Audio180315 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoReady(final TrackMetadata2 td) {
		this.this$0.bindTrackInfo(this.val$item, td);
	}

	@Override
	public final void onDownloadFinished(final String html, final int result) {
		switch (result) {
			// Any other result leaves lastBadHtml unchanged.
			case -3:
			case -1:
				this.this$0.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
