/*
 * Removes the owner's dialog 3, then shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable(Audio180318 owner_)
	{
		owner = owner_;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio180318 owner;
}
