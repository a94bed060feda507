/*
 * A Runnable that removes Audio180355 dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180355$19
	implements Runnable
{

	Audio180355$19(Audio180355 a180355)
	{
		outer = a180355;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio180355 outer;
}
