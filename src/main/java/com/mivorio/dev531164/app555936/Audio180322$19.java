/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180322$19 implements Runnable {

	final Audio180322 owner;
	
	Audio180322$19(Audio180322 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	
}
