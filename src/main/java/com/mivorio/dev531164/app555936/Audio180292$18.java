/*
 * Shows track info for an AudioItem using only its title and description. It clears the artist,
 * album, year and shoutcast fields, then replaces dialog 3 with dialog 2. The analytics event is
 * labelled as the AssetFileDescriptor error path.
 */
package com.mivorio.dev531164.app555936;

final class Audio180292$18
        implements Runnable
{
    final Audio180292 this$0;
    final AudioItem item;

    Audio180292$18(Audio180292 audio180292, AudioItem audioitem)
    {
        this$0 = audio180292;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.setupMediaSession();
        // Open track-info sources are closed before the fields are filled, so no source can
        // overwrite them afterwards.
        this$0.closeOpenTrackInfoSources();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.setTrackInfoAlbumArtThread();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
