/*
 * A Runnable that fills the owner's track-info fields with only the item's title and description,
 * blanking artist, album, year and shoutcast. It then refreshes the info, shows a dialog and logs
 * an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class ErrorTrackInfoRunnable implements Runnable {
	ErrorTrackInfoRunnable(Audio180307 activeActivity, AudioItem item) {
		owner = activeActivity;
		mItem = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Stops any download and audio-info lookup first, so neither can overwrite the fields set
		// below.
		owner.killDownload();
		owner.cancelAudioInfo();
		owner.trackInfoTitle = mItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = mItem.description;

		owner.updateAudioInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	private final Audio180307 owner;
	private final AudioItem mItem;
}
