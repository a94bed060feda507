/*
 * Metadata listener that closes the progress dialog, drops the owner's task and pending item, and
 * fills track info from the item and the loaded metadata. It then resets trackInfoScrollY to 0 and
 * opens the track info dialog.
 */
package com.mivorio.dev531164.app555936;

        final class Audio180233MetadataCallback
        implements MetadataListener
{
    Audio180233MetadataCallback(Audio180233 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio180233 owner;
    final AudioItem item;

    @SuppressWarnings("deprecation")
    @Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(Audio180233.trackInfoProgressDialogId);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year blank, but the dialog still opens.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        // Every field is set first because showDialog runs the activity's dialog creation and
        // prepare callbacks right away.
        owner.showDialog(Audio180233.trackInfoDialogId);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
