package com.mivorio.dev531164.app555936;

final class Audio180251$18 implements Runnable
{
	final /* synthetic */ Audio180251 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio180251$18(Audio180251 this$0, AudioItem item)
	{
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);

		Audio180251.access$4900(this.this$0);

		Audio180251.access$5200(this.this$0);

		this.this$0.trackTitle = this.val$item.title;
		// Artist, album, year and shoutcast text are cleared so dialog 2 shows nothing left over
		// from an earlier track.
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;

		Audio180251.access$4600(this.this$0);

		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);

		AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
