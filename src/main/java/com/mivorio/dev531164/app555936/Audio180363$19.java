/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180363$19 implements Runnable
{
final Audio180363 outer;

	Audio180363$19(Audio180363 audio180363)
	{
		outer = audio180363;
	}

@Override
public final void run()
{
	outer.removeDialog(3);
	// A duration of 1 is Toast.LENGTH_LONG.
	Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
}
}
