/*
 * Receives a download result for one AudioItem: metadata is passed to audio.showTrackInfo, and
 * result codes -1 and -3 store the URL in audio.lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev531164.app555936;

final class Audio180313$16 implements RemoteTrackInfoTask2.DownloadListener2 {
	
	final AudioItem item;
	final Audio180313 audio;
	
	Audio180313$16(Audio180313 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReceived(TrackMetadata2 metadata2) {
		audio.showTrackInfo(item, metadata2);
	}
	@Override
	public final void onError(String url, int resultCode) {
		switch(resultCode) {
			case -3:
			case -1:{
				audio.lastBadHtml = url;
			}
			break;
			default:
			break;
		}
	}
	
}
