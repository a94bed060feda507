/*
 * Passes remote track lookup results back to the activity, showing a result against the stored
 * AudioItem.
 */
package com.mivorio.dev531164.app555936;

final class TrackLookupCallback implements RemoteTrackInfoTask2.LoadCallback {
    final Audio180358 activity;
    private final AudioItem item;

    TrackLookupCallback(Audio180358 audio180358, AudioItem audioitem) {
        activity = audio180358;
        item = audioitem;
    }

    @Override
    public final void onTrackResult(TrackMetadata2 trackmetadata) {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onLookupError(String html, int code) {
        // Only codes -3 and -1 store the returned HTML on the activity; any other code is ignored
        // and leaves lastInvalidHtml unchanged.
        switch (code) {
            case -3:
            case -1:
                activity.lastInvalidHtml = html;
                break;
        }
    }
}
