/*
 * Passes downloaded track metadata to Audio180355's track info dialog, and for result codes -3 and
 * -1 keeps the HTML text in its lastBadHtml field.
 */
package com.mivorio.dev531164.app555936;

final class Audio180355$16 implements RemoteTrackInfoTask2.DownloadListener2
{
	final Audio180355 outer;
	final AudioItem item;
	
	Audio180355$16(Audio180355 a180355, AudioItem audioitem)
	{
		outer = a180355;
		item = audioitem;
	}

	@Override
	public final void onTrackResult(TrackMetadata2 trackinfo)
	{
		outer.showTrackInfoDialog(item, trackinfo);
	}

	@Override
	public final void onResultCode(String htmlResult, int result)
	{
		switch (result)
		{
			default:
				break;

			case -3:
			case -1:
				outer.lastBadHtml = htmlResult;
				break;
		}
	}
}
