/*
 * Receives the result of a track-info download for one item, handing the metadata to the owner's
 * showTrackInfo on success and handling errors as below.
 */
package com.mivorio.dev531164.app555936;

final class Audio180304$16 implements RemoteTrackInfoTask2.DownloadListener2 {

    final AudioItem item;
    final Audio180304 owner;
    
    Audio180304$16(final Audio180304 owner, final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final TrackMetadata2 metadata) {

        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onDownloadError(final String lastBadHtml, final int error) {

        // Only codes -3 and -1 store the returned HTML on the owner, and other codes are ignored.
        switch (error) {
            case -3: 
            case -1: {

                owner.lastBadHtml = lastBadHtml;
                break;
            }
        }
    }
}
