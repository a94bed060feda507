/*
 * When metadata for the captured item arrives, it removes dialog 3, rebuilds the owner's
 * track-info fields and opens dialog 2, then logs an analytics event. The title and description
 * always come from the item. The artist, album and year come from the metadata, or are empty
 * strings when it is null.
 */
package com.mivorio.dev531164.app555936;

final class Audio180321$17 implements MetadataListener
{
	private final Audio180321 owner;
	private final AudioItem item;

	Audio180321$17(final Audio180321 audio, final AudioItem audioItem){
		this.owner = audio;
		this.item  = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		owner.removeDialog(3);
		Audio180321.resetTrackInfoFields(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo!=null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum  = trackInfo.album;
			owner.trackInfoYear   = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum  = "";
			owner.trackInfoYear   = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio180321.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		// The dialog is prepared after all fields and views are updated, just before it is shown.
		Audio180321.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio","Show Track Info","MediaMetadata");
	}
}
