/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180321$19 implements Runnable
{
	private final Audio180321 owner;

	Audio180321$19(final Audio180321 audio){
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
