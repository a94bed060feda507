/*
 * Passes track-info download results for one AudioItem to the owning Audio180363. Loaded metadata
 * is shown, and error codes -3 and -1 keep the error text.
 */
package com.mivorio.dev531164.app555936;

final class Audio180363$16 implements TrackMetadataDownloader.DownloadListener2
{
final Audio180363 outer;
final AudioItem item;

	Audio180363$16(Audio180363 audio180363, AudioItem audioitem)
	{
		outer = audio180363;
		item = audioitem;
	}

@Override
public final void onTrackInfoLoaded(TrackMetadata2 metadata)
{
	outer.showTrackInfo(item, metadata);
}

@Override
public final void onLoadError(String s, int i)
{
	switch (i) {
	case -3:
	case -1:
		// Only codes -3 and -1 store the text; every other code is ignored.
		outer.lastBadTrackInfoHtml = s;
		break;
	default:
		break;
	}
}
}
