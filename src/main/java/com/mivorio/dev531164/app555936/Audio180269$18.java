/*
 * Fallback runnable that shows track info built only from the audio item's title and description,
 * with artist, album, year and shoutcast blanked, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180269$18
    implements Runnable
{

    Audio180269$18(Audio180269 audio180269, AudioItem audioitem)
    {
        activity = audio180269;
        audioItem = audioitem;
    }

    final Audio180269 activity;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio180269.resetTrackInfo(activity);
        // prepareTrackInfo runs here before the fields are filled, and populateTrackInfo runs
        // after them.
        Audio180269.prepareTrackInfo(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio180269.populateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
