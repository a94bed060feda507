package com.mivorio.dev531164.app555936;

// Fills in and shows the track info dialog once the metadata is read.
final class Audio180262$17 implements MetadataListener {

    final Audio180262 owner;
    final AudioItem item;

    Audio180262$17(Audio180262 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata bd) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        // If retrieval succeeded, use it.
        owner.trackInfoTitle = item.title;
        if (bd != null) {
            owner.trackInfoArtist = bd.artist;
            owner.trackInfoAlbum = bd.album;
            owner.trackInfoYear = bd.year;
        }
        // Otherwise clear the fields.
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Now show the dialog.
        owner.showingTrackInfo = true;
        // All fields are set and views updated before the dialog is prepared and shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
