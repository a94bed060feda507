/*
 * Shows dialog 2 in place of dialog 3 using only the item's title and description, with artist,
 * album, year and shoutcast left blank, and logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app555936;

final class Audio180323$18 implements Runnable {

	private final Audio180323 outer;
	private final AudioItem item;

	Audio180323$18(Audio180323 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Audio180323.access$4900(outer);
		Audio180323.access$5200(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio180323.access$4600(outer);
		// Set just before the dialog is shown, matching the order used by the metadata path.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.track("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
