/*
 * Download listener for one AudioItem that hands a finished download to Audio180301.onDownloadDone
 * and stores only status -1 and -3 messages in the owner's downloadErrorMessage.
 */
package com.mivorio.dev531164.app555936;

final class Audio180301$16
implements TrackDownloader.DownloadListener2
{
	final AudioItem item;
	final Audio180301 owner;

	Audio180301$16(Audio180301 param, AudioItem param2)
	{
		owner = param;
		item = param2;
	}

	@Override
	public final void onDownloaded(TrackMetadata2 trackMetaData)
	{
		Audio180301.onDownloadDone(owner, item, trackMetaData);
	}

	@Override
	public final void onStatusChanged(String message, int status)
	{
		// Only statuses -1 and -3 keep the message
		if (status != -3)
			switch(status)
			{
			default:
				return;
			case -1:
			}

		owner.downloadErrorMessage = message;
	}
}
