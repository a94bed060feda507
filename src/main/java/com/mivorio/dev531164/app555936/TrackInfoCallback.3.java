/*
 * A listener that hands loaded track metadata, along with its item, to Audio180351.showTrackInfo.
 * On a failure with status -3 or -1 it stores the returned HTML in Audio180351.lastBadHtml, and it
 * ignores other failure codes.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoCallback implements RemoteTrackInfoTask2.DownloadListener2 {

    final Audio180351 audio;
    final AudioItem item;

    TrackInfoCallback(Audio180351 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata2 track) {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onLoadFailed(String html, int status) {
        // Keep the HTML for these two failure codes
        switch (status) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
