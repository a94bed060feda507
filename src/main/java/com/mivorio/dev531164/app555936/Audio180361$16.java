/*
 * Listener for a track info download about one AudioItem. Metadata goes to the Audio180361
 * instance's showTrackInfo. Error results -3 and -1 store the returned HTML in lastBadTrackHtml.
 */
package com.mivorio.dev531164.app555936;

/** Handler for downloading the latest AudioItem info */
final class Audio180361$16 implements RemoteTrackInfoTask2.DownloadListener2 {
	final /* synthetic */ Audio180361 rcvr;
	final /* synthetic */ AudioItem val$audioItem;
	
	Audio180361$16(Audio180361 rcvr, AudioItem val$audioItem){
		this.rcvr = rcvr;
		this.val$audioItem = val$audioItem;
	}
	
    @Override
    public final void onMetadataDownloaded(TrackMetadata2 metadata) {
        rcvr.showTrackInfo(val$audioItem, metadata);
    }
    
    @Override
    public final void onError(String htmlString, int result){
    	switch(result){
    		case -3:
    		case -1:
    			rcvr.lastBadTrackHtml = htmlString;
    			break;
    		// Other result codes leave lastBadTrackHtml unchanged and show nothing.
    		default:
    		    break;
    	}
    }
}
