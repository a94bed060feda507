/*
 * Receives metadata for one audio item and shows it in the activity's track-info dialog, after
 * removing dialog 3 and the loading state.
 */
package com.mivorio.dev531164.app555936;

final class Audio180420$17
  implements MetadataListener
{
  final Audio180420 activity;
  final AudioItem item;
  
  Audio180420$17(Audio180420 audio, AudioItem audioItem)
  {
    activity = audio;
    item = audioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata)
  {
    activity.removeDialog(3);
    activity.hideLoadingState();
    activity.trackInfoTitle = item.title;
    // Null metadata blanks artist, album and year rather than leaving the values from an earlier
    // track.
    if (trackMetadata != null)
    {
      activity.trackInfoArtist = trackMetadata.artist;
      activity.trackInfoAlbum = trackMetadata.album;
      activity.trackInfoYear = trackMetadata.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Every field is assigned before this refresh, so it sees the new values.
    activity.updateTrackInfoFields();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
    Analytics.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
