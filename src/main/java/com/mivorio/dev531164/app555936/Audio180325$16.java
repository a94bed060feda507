/*
 * Relays a track info download's outcome to the owner, showing loaded metadata for the captured
 * item.
 */
package com.mivorio.dev531164.app555936;

final class Audio180325$16
	implements TrackInfoDownloader.DownloadListener2
{

	Audio180325$16(Audio180325 audio180325, AudioItem audioitem)
	{
		super();
		this.owner = audio180325;
		this.item = audioitem;
	}

	@Override
	public final void onLoadError(String s, int i)
	{
		// Codes -3 and -1 store the message on the owner; any other code is ignored.
		switch (i)
		{
		case -3: 
		case -1: 
			owner.errorMessage = s;
			break;
		}
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata2 trackmetadata2)
	{
		owner.showTrackInfo(item, trackmetadata2);
	}

	final Audio180325 owner;
	final AudioItem item;
}
