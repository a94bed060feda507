/*
 * Download callback for one item: on success it opens the activity's track-info dialog with the
 * metadata, and on error codes -3 or -1 it stores the returned HTML on the activity; any other
 * code is ignored.
 */
package com.mivorio.dev531164.app555936;

final class Audio180370$16
	implements TrackInfoDownloader.DownloadListener2
{
	final Audio180370 activity;
	final AudioItem item;

	Audio180370$16(Audio180370 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata2 metadata)
	{
		this.activity.showTrackInfoDialog(this.item, metadata);
	}

	@Override
	public final void onError(String html, int ec)
	{
		switch (ec)
		{
			case -3:
			case -1:
				this.activity.lastBadTrackInfoHtml = html;
				break;
			default:
				break;
		}
	}
}
