/*
 * Passes successful downloads to owner.showTrackInfo; errors -3 and -1 store the message in
 * owner.lastBadHtml, and all other error codes are ignored.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoLoadCallback implements TrackInfoDownloader.DownloadListener2
{
	final Audio180369 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(final Audio180369 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(final TrackMetadata2 metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String message, final int errorCode)
	{
		switch(errorCode)
		{
			case -3:
			case -1:
				owner.lastBadHtml = message;
			break;
		}
	}

}
