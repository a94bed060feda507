/*
 * Callback for a remote track-info load, bound to one Audio180425 and one AudioItem: a successful
 * load passes the item and its info to Audio180425.access$2900, and a failure only records the
 * HTML for some error codes.
 */
package com.mivorio.dev531164.app555936;

final class Audio180425$16 implements RemoteTrackInfoTask.LoadCallback {
    final Audio180425 this$0;
    final AudioItem val$item;

    Audio180425$16(Audio180425 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        Audio180425.access$2900(this.this$0, this.val$item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Only codes -1 and -3 store the html in lastBadHtml; any other code is ignored, and
        // nothing reports the failure here.
        switch (error) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = html;
                break;
            }
            default:
                break;
        }
    }
}
