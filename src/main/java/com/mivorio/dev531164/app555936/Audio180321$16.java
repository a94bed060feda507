/*
 * Relays the results of a track metadata fetch for one captured item to its Audio180321 owner. A
 * result is passed to showTrackInfo, error codes -1 and -3 store the message in lastBadTrackInfo,
 * and all other codes are ignored.
 */
package com.mivorio.dev531164.app555936;

final class Audio180321$16 implements TrackMetadataFetcher.DownloadListener2
{
	private final Audio180321 owner;
	private final AudioItem item;

	Audio180321$16(final Audio180321 audio, final AudioItem audioItem){
		this.owner = audio;
		this.item  = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata2 trackInfo) {
		Audio180321.showTrackInfo(owner, item, trackInfo);
	}

	@Override
	public final void onError(String msg, int trackMetadataErrCode) {
		switch(trackMetadataErrCode) {
		case -1:
		case -3:
			owner.lastBadTrackInfo = msg;
			break;
		}
	}
}
