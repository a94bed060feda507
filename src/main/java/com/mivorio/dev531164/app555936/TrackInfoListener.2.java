/*
 * Relays one item's metadata download to the owner: success goes to onTrackMetadataLoaded, and on
 * error the source is stored only for codes -3 and -1.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoListener implements MetadataDownloader.DownloadListener2
{
	TrackInfoListener(Audio180318 owner_, AudioItem item_)
	{
		owner = owner_;
		item = item_;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata2 metadata)
	{
		owner.onTrackMetadataLoaded(item, metadata);
	}

	@Override
	public final void onError(String source, int errorCode)
	{
		// Keep the source for these error codes
		switch (errorCode)
		{
			case -3:
			case -1:
				owner.lastBadHtml = source;
				break;
		}
	}

	final Audio180318 owner;
	final AudioItem item;
}
