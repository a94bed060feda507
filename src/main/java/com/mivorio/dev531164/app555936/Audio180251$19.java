package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180251$19 implements Runnable
{
	final /* synthetic */ Audio180251 this$0;

	Audio180251$19(Audio180251 this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
