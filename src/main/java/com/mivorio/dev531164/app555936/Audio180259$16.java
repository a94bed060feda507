/*
 * Receives the result of a remote track-info request for one AudioItem. On success it hands the
 * metadata and that item to the owning Audio180259 to display. On error it may record the message
 * on the owner.
 */
package com.mivorio.dev531164.app555936;

final class Audio180259$16
    implements RemoteTrackInfoTask2.DownloadListener2
{

    final Audio180259 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackMetadata2 trackmetadata2)
    {
        owner.showTrackInfo(item, trackmetadata2);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message
        switch (i)
        {
        case -3:
        case -1:
            owner.trackInfoErrorMessage = s;
            break;
        // Any other code leaves trackInfoErrorMessage unchanged, so an earlier message stays.
        default:
            break;
        }
    }

    Audio180259$16(Audio180259 audio180259, AudioItem audioitem)
    {
        owner = audio180259;
        item = audioitem;
    }
}
