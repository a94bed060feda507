/*
 * Dismisses dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class UnableToLoadToastRunnable implements Runnable
{
	final Audio180369 owner;
	
	UnableToLoadToastRunnable(final Audio180369 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
