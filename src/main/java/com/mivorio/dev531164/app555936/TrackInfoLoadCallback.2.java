/*
 * Hands loaded metadata, together with the item, to the activity through access$2900. On failure,
 * only reasons -3 and -1 keep the failed html in lastBadHtml; any other reason is ignored.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoLoadCallback implements DownloadListener2 {
    final Audio180252 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio180252 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackMetadata) {
        Audio180252.access$2900(this.activity, this.item, trackMetadata);
    }

    @Override
    public final void onFailed(String html, int reason) {
        switch (reason) {
            // -3 falls through into the -1 assignment.
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
            default:
        }
    }
}
