/*
 * Runnable that removes dialog 3 and fills the owner's track info fields from the item alone,
 * leaving artist, album, year and shoutcast blank. It then marks track info as showing, opens
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

        final class Audio180223ErrorCallback
        implements Runnable
{
    Audio180223ErrorCallback(Audio180223 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio180223 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio180223.access$4900(owner);
        Audio180223.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio180223.access$4600(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
