/*
 * Runnable that removes dialog 3 and shows a toast reporting that track info is unavailable.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180325$19
	implements Runnable
{

	Audio180325$19(Audio180325 audio180325)
	{
		super();
		this.owner = audio180325;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio180325 owner;
}
