package com.mivorio.dev531164.app555936;

        /**
         * Shows the track info dialog with only the title and description when metadata could not
         * be read.
         */
        final class Audio180233ErrorCallback
        implements Runnable
{
    Audio180233ErrorCallback(Audio180233 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio180233 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio180233.access$4900(owner);
        // Unlike the metadata callback, access$5200 runs here before the fields are filled.
        Audio180233.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio180233.access$4600(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
