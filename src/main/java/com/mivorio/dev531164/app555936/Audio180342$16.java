/*
 * Receives a TrackInfoTask's results for one AudioItem, passing track metadata with that item to
 * the activity's showTrackInfo; on error, only codes -1 and -3 store the returned html in the
 * activity's lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev531164.app555936;

final class Audio180342$16 implements TrackInfoTask.DownloadListener2 {
    final Audio180342 activity;
    final AudioItem itemWithInfo;
    
    Audio180342$16(Audio180342 activity, AudioItem item) {
        this.activity = activity;
        this.itemWithInfo = item;
    }
    
    @Override
    public final void onError(String html, int code) {
        // Both codes share one case, so lastBadHtml holds the html from the latest such error.
        switch(code) {
            case -1: 
            case -3: {
                this.activity.lastBadHtml = html;
                return;
            }
        }
        return;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata2 metadata) {
        this.activity.showTrackInfo(this.itemWithInfo, metadata);
    }
}
