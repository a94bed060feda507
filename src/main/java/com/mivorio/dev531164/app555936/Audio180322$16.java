/*
 * Receives callbacks from a TrackInfoTask2 download for one AudioItem and passes their results to
 * the owning Audio180322.
 */
package com.mivorio.dev531164.app555936;

final class Audio180322$16 implements TrackInfoTask2.DownloadListener2 {

	final Audio180322 owner;
	final AudioItem item;
	
	Audio180322$16(Audio180322 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public void onMetadata(final TrackMetadata2 tm) {
	    owner.showTrackMetadata(this.item, tm);
    }

    @Override
	public void onStatus(String infoHtml, int tm) {

        // Only status codes -3 and -1 keep the HTML on the owner; other codes are ignored.
        switch (tm) {
            case -3:
            case -1:
                owner.trackInfoHtml = infoHtml;
                break;
            default:
                break;
        }
	}


}
