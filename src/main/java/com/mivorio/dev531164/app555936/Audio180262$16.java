/*
 * Passes a metadata download result to the owning activity: on success the item and result go to
 * showTrackInfo, and on failure the message is stored only for error codes -3 and -1.
 */
package com.mivorio.dev531164.app555936;

// Receives the result of a track info download started by Audio180262.
final class Audio180262$16 implements MetadataDownloader.DownloadListener2 {
    final Audio180262 owner;
    final AudioItem item;

    Audio180262$16(Audio180262 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(TrackMetadata2 result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadFailed(String paramString, int paramInt) {
        switch (paramInt) {
            case -3:
            case -1:
                // Any other failure code leaves lastBadHtml unchanged.
                owner.lastBadHtml = paramString;
                break;
            default:
                break;
        }
    }
}
