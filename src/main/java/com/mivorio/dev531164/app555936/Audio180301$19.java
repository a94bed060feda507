/*
 * Closes dialog 3 and shows a message that track info could not be retrieved.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180301$19
implements Runnable
{
	final Audio180301 owner;

	Audio180301$19(Audio180301 param)
	{
		owner = param;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
