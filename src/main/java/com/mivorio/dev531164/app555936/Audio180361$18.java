/*
 * Runnable that shows the track info dialog with only the AudioItem's title and description.
 * Artist, album, year and Shoutcast are left empty, and an analytics event records this error
 * path.
 */
package com.mivorio.dev531164.app555936;

/** Runnable that sets up the custom Info dialog with basic information */
final class Audio180361$18 implements Runnable {
	final /* synthetic */ Audio180361 rcvr;
	final /* synthetic */ AudioItem val$audioItem;
	
	Audio180361$18(Audio180361 rcvr, AudioItem val$audioItem){
		this.rcvr = rcvr;
		this.val$audioItem = val$audioItem;
	}
	
	@Override
	public final void run(){
        rcvr.removeDialog(3);
        rcvr.clearTrackInfo();
        // Here the layout is prepared before the fields are set, while the metadata listener
        // prepares it after building the dialog string.
        rcvr.prepareInfoLayout();
        rcvr.trackInfoTitle = val$audioItem.title;
        rcvr.trackInfoArtist = "";
        rcvr.trackInfoAlbum = "";
        rcvr.trackInfoYear = "";
        rcvr.trackInfoShoutcast = "";
        rcvr.trackInfoDescription = val$audioItem.description;
        rcvr.constructTrackInfoDialogString();
        rcvr.showingTrackInfo = true;
        rcvr.showDialog(2);

        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
