/*
 * Receives the result of a metadata download for one audio item and passes successful metadata,
 * with that item, to the owning Audio180251.
 */
package com.mivorio.dev531164.app555936;

final class Audio180251$16 implements MetadataDownloader.IDownloadListener2
{
	final /* synthetic */ Audio180251 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio180251$16(Audio180251 this$0, AudioItem item)
	{
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onMetadataDownloaded(TrackMetadata2 md)
	{
		Audio180251.access$2900(this.this$0, this.val$item, md);
	}

	@Override
	public final void onDownloadFailed(String result, int code)
	{
		switch (code)
		{
		// Only codes -3 and -1 store the failure text in lastBadHtml; any other code leaves the
		// earlier value unchanged.
		case -3:
		case -1:
			this.this$0.lastBadHtml = result;
			break;
		default:
			break;
		}
	}
}
