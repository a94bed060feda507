/*
 * Download listener for one track: metadata that arrives is passed with the item to the activity's
 * handleTrackMetadataResult, and some failures record the failing url on the activity.
 */
package com.mivorio.dev531164.app555936;

final class Audio180340$16 implements RemoteTrackInfoTask.DownloadListener {
    final Audio180340 audio;
    final AudioItem item;
    
    Audio180340$16(final Audio180340 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(final RemoteTrackMetadata metadata) {
        audio.handleTrackMetadataResult(item, metadata);
    }
    
    @Override
    public final void onFailed(final String url, final int errCode) {
        // Only codes -3 and -1 store the url in lastBadHtml; any other code is ignored, and no
        // failure shows anything to the user here.
        switch (errCode) {
            case -3:
            case -1: {
                audio.lastBadHtml = url;
                break;
            }
            default: {
                break;
            }
        }
    }
}
