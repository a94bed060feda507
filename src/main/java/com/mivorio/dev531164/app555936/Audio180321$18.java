/*
 * Shows the track-info dialog with only the captured item's title and description and the other
 * fields blank. It then logs an analytics event labelled as an asset file descriptor error.
 */
package com.mivorio.dev531164.app555936;

final class Audio180321$18 implements Runnable
{
	private final Audio180321 owner;
	private final AudioItem item;

	Audio180321$18(final Audio180321 audio, final AudioItem audioItem){
		this.owner = audio;
		this.item  = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio180321.resetTrackInfoFields(owner);
		Audio180321.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle  = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum  = "";
		owner.trackInfoYear   = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio180321.updateTrackInfoViews(owner);
		// The flag is set before showDialog, as in the metadata path, so the owner knows track
		// info is on screen.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio","Show Track Info","Error (AssetFileDescriptor)");
	}
}
