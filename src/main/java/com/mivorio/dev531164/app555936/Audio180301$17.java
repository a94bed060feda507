/*
 * Callback that fills the owner's track-info fields from the retrieved metadata, or with blanks if
 * it is null, plus the item title and description. It then swaps dialog 3 for dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180301$17
implements MetadataListener
{
	final AudioItem item;
	final Audio180301 owner;

	Audio180301$17(Audio180301 param, AudioItem param2)
	{
		owner = param;
		item = param2;
	}

	@Override
	public final void onMetadataRetrieved(TrackMetadata metaData)
	{
		owner.removeDialog(3);
		Audio180301.rebuildTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		if (metaData != null)
		{
			owner.trackInfoArtist = metaData.artist;
			owner.trackInfoAlbum = metaData.album;
			owner.trackInfoGenre = metaData.genre;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		// The year is always left blank, because it is not taken from the metadata.
		owner.trackInfoYear = "";
		owner.trackInfoDescription = item.description;
		Audio180301.fixupArtworkAndTrackInfo(owner);
		// The ready flag is set after fixup and before updateTrackInfo and showDialog run.
		owner.trackInfoReady = true;
		Audio180301.updateTrackInfo(owner);
		owner.showDialog(2);
		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
