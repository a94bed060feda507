/*
 * Fills the track-info fields of the Audio180260 instance from the item and any loaded metadata,
 * then shows dialog 2 and records an analytics event. A null metadata result still shows the
 * dialog, with blank artist, album and year. bindTrackInfo runs only after every field is set, and
 * showingTrackInfo is set before the dialog is shown.
 */
package com.mivorio.dev531164.app555936;

final class Audio180260$17
implements MetadataListener
{

    Audio180260$17(Audio180260 audio180260, AudioItem audioitem)
    {
        audio = audio180260;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        Analytics.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio180260 audio;
    final AudioItem item;
}
