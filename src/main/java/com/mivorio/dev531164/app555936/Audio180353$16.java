/*
 * Receives the result of a remote track-info download for one item and hands loaded metadata to
 * Audio180353.showTrackInfo together with the owner and item.
 */
package com.mivorio.dev531164.app555936;

final class Audio180353$16 implements RemoteTrackInfoTask2.DownloadListener2 {
    final Audio180353 owner;
    final AudioItem item;

    Audio180353$16(Audio180353 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata2 info) {
        Audio180353.showTrackInfo(owner, item, info);
    }

    @Override
    public final void onError(String name, int errorCode) {
        // Only error codes -3 and -1 store the name in owner.lastBadHtml; any other code is
        // ignored and nothing is shown.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = name;
                break;
        }
    }
}
