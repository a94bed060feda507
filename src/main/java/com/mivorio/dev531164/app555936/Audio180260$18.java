/*
 * Shows track info for an item from its title and description alone, with the other fields blank,
 * then records an analytics event labelled as an asset-descriptor error.
 */
package com.mivorio.dev531164.app555936;

final class Audio180260$18
implements Runnable
{

    Audio180260$18(Audio180260 audio180260, AudioItem audioitem)
    {
        audio = audio180260;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Unlike the metadata path, the dialog is prepared here before the fields are filled and
        // bound.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio180260 audio;
    final AudioItem item;
}
