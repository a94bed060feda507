/*
 * Listener that fills the track info dialog from retrieved TrackMetadata. It closes dialog 3,
 * clears the stored track info, and takes title and description from the AudioItem and artist,
 * album and year from the metadata. It then builds the dialog text, prepares the layout and shows
 * dialog 2.
 */
package com.mivorio.dev531164.app555936;

/** Listener for the track metadata result */
final class Audio180361$17 implements MetadataListener {
	final /* synthetic */ Audio180361 rcvr;
	final /* synthetic */ AudioItem val$audioItem;
	
	Audio180361$17(Audio180361 rcvr, AudioItem val$audioItem){
		this.rcvr = rcvr;
		this.val$audioItem = val$audioItem;
	}
	
    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata) {
        rcvr.removeDialog(3);
        rcvr.clearTrackInfo();
        rcvr.trackInfoTitle = val$audioItem.title;
        if (metadata != null){
            rcvr.trackInfoArtist = metadata.artist;
            rcvr.trackInfoAlbum = metadata.album;
            rcvr.trackInfoYear = metadata.year;
        } else {
            rcvr.trackInfoArtist = "";
            rcvr.trackInfoAlbum = "";
            rcvr.trackInfoYear = "";
        }
        rcvr.trackInfoShoutcast = "";
        rcvr.trackInfoDescription = val$audioItem.description;
        rcvr.constructTrackInfoDialogString();
        rcvr.showingTrackInfo = true;
        rcvr.prepareInfoLayout();
        rcvr.showDialog(2);

        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
