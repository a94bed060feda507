/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180370$19
	implements Runnable
{
	final Audio180370 activity;
	
	Audio180370$19(Audio180370 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
