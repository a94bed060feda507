/*
 * Runnable used when track info cannot be loaded: it closes the progress dialog and clears the
 * owner's task and pending item. It then opens the track info dialog from the item's title and
 * description, with every metadata field blank and the scroll reset to 0.
 */
package com.mivorio.dev531164.app555936;

        final class TrackInfoLoadFailedRunnable
        implements Runnable
{
    TrackInfoLoadFailedRunnable(Audio180233 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio180233 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(Audio180233.trackInfoProgressDialogId);
        owner.trackInfoTask = null;
        // Unlike the metadata callback, the pending item is cleared here before the fields are filled.
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio180233.trackInfoDialogId);
        // The analytics label marks this as the error path rather than the metadata path.
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
