/*
 * Fallback for when track info cannot be read: removes dialog 3, stops the download, fills the
 * title and description from the item with the other fields blank, then shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoErrorRunnable implements Runnable {
	final AudioItem item;
	
	final Audio180314 outer;

	TrackInfoErrorRunnable(Audio180314 audio180314, AudioItem item) {
		this.outer = audio180314;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.detachTrackInfoDownloadListener();
		outer.cancelTrackInfoDownload();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.loadThumb();
		// Set only after every field and the thumbnail load have been handled.
		outer.trackInfoReady = true;
		outer.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
