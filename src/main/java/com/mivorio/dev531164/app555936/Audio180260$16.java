/*
 * Receives the result of a remote track-info load for one item: on success it shows that item's
 * track info on the Audio180260 instance, and error codes -3 and -1 keep the returned text in
 * lastBadHtml while other codes are ignored.
 */
package com.mivorio.dev531164.app555936;

final class Audio180260$16
implements RemoteTrackInfoTask.LoadCallback
{

    Audio180260$16(Audio180260 audio180260, AudioItem audioitem)
    {
        audio = audio180260;
        item = audioitem;
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            audio.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        audio.showTrackInfo(item, trackinfo);
    }

    final Audio180260 audio;
    final AudioItem item;
}
