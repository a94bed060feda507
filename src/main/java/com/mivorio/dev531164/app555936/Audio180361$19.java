/*
 * Runnable that closes dialog 3 and shows a long Toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

/** Used to show the unable-to-get-track-info message */
final class Audio180361$19 implements Runnable{
	final /* synthetic */ Audio180361 rcvr;
	
	Audio180361$19(Audio180361 rcvr){
		this.rcvr = rcvr;
	}
	
	@Override
	public final void run(){
        rcvr.removeDialog(3);
        Toast.makeText(rcvr, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
