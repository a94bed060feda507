/*
 * Shows track info for one AudioItem when no metadata is available. Title and description come
 * from the item, and every other field is empty.
 */
package com.mivorio.dev531164.app555936;

final class Audio180259$18
    implements Runnable
{

    final Audio180259 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Here the dialog is prepared before the fields are set, whereas the metadata path
        // prepares it after updating the views.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio180259$18(Audio180259 audio180259, AudioItem audioitem)
    {
        owner = audio180259;
        item = audioitem;
    }
}
