/*
 * Shows the track-info dialog for one item with only its title and description. It records the
 * event under the AssetFileDescriptor error label.
 */
package com.mivorio.dev531164.app555936;

final class Audio180420$18
  implements Runnable
{
  final Audio180420 activity;
  final AudioItem item;
  
  Audio180420$18(Audio180420 audio, AudioItem audioItem)
  {
    activity = audio;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.hideLoadingState();
    // Unlike the metadata path, the dialog is prepared here before its fields are filled in.
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoFields();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    Analytics.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
