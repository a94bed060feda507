/*
 * Download listener for one track. Loaded info is handed to the player's showTrackInfo. For error
 * codes -1 and -3 the returned HTML is stored in the player's lastBadHtml, and other codes are
 * ignored.
 */
package com.mivorio.dev531164.app555936;

final class Audio180311$16 implements RemoteTrackInfoTask2.DownloadListener2 {
    final Audio180311 audio;
    final AudioItem item;

    Audio180311$16(Audio180311 mediaplayer, AudioItem audioitem) {
        audio = mediaplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata2 metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onTrackInfoError(String badhtml, int errorreason) {
        switch (errorreason) {
          default:
              break;

          case -1:
          case -3:
              audio.lastBadHtml = badhtml;
              break;
        }
    }
}
