/*
 * Receives the result of a remote track-info lookup for one item: ready metadata goes to
 * Audio180245.showTrackInfo, and for error codes -3 and -1 the returned content is stored in the
 * activity's lastBadHtml.
 */
package com.mivorio.dev531164.app555936;

final class Audio180245$16 implements RemoteTrackInfoTask2.DownloadListener2
{
    final Audio180245 audio;
    final AudioItem item;

    Audio180245$16(Audio180245 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackMetadata2 metadata)
    {
        Audio180245.showTrackInfo(this.audio, this.item, metadata);
    }

    @Override
    public final void onError(String content, int errorCode)
    {
        // Errors with any other code are dropped without changing the activity.
        switch (errorCode)
        {
            case -3:
            case -1:
                this.audio.lastBadHtml = content;
                break;
            default:
                break;
        }
    }
}
