package com.mivorio.dev531164.app555936;

final class Audio180251$17 implements IMetadataListener
{
	final /* synthetic */ Audio180251 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio180251$17(Audio180251 this$0, AudioItem item)
	{
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onMetadataRetrieved(TrackMetadata md)
	{
		this.this$0.removeDialog(3);

		Audio180251.access$4900(this.this$0);

		this.this$0.trackTitle = this.val$item.title;

		// Null metadata still leads to the dialog, with artist, album and year blanked so no
		// values from an earlier track remain.
		if (md != null)
		{
			this.this$0.trackArtist = md.artist;
			this.this$0.trackAlbum = md.album;
			this.this$0.trackYear = md.year;
		}
		else
		{
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;

		Audio180251.access$4600(this.this$0);

		this.this$0.showingTrackInfo = true;

		Audio180251.access$5200(this.this$0);

		this.this$0.showDialog(2);

		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
