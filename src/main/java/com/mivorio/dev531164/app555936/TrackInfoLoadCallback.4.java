package com.mivorio.dev531164.app555936;

/**
 * Event callback implementation. Shows the loaded track metadata and keeps the text returned with certain errors.
 */
final class TrackInfoLoadCallback implements RemoteTrackInfoTask2.DownloadListener2 {
		final Audio180316 owner;
		final AudioItem item;


		TrackInfoLoadCallback(Audio180316 owner, AudioItem item) {
				this.owner = owner;
				this.item = item;
		}


		@Override
		public final void onLoaded(TrackMetadata2 metadata) {
				owner.showTrackInfo(item, metadata);
		}


		@Override
		public final void onError(String badHtml, int errCode) {
				// Only codes -3 and -1 keep the returned text. Other error codes are ignored.
				switch(errCode) {
						case -3:
						case -1:
							owner.lastBadHtml = badHtml;
								break;
				}
		}
}
