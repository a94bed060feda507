/*
 * Fills the owning Audio180359's track info for one item when metadata arrives, then shows it. It
 * removes dialog 3 and clears the previous info, takes the title and description from the item and
 * the artist, album and year from the metadata, then prepares and refreshes the view, shows dialog
 * 2 and records an analytics event.
 */
package com.mivorio.dev531164.app555936;

        final class Audio180359$17 implements MetadataListener {
            final Audio180359 this$0;
            final AudioItem val$item;

            Audio180359$17(Audio180359 audio, AudioItem item) {
                this.this$0 = audio;
                this.val$item = item;
            }

            @Override
            public final void onMetadata(TrackMetadata metadata) {
                this.this$0.removeDialog(3);
                Audio180359.clearTrackInfo(this.this$0);
                this.this$0.trackInfoTitle = this.val$item.title;
                // Null metadata still leads to the dialog, with artist, album and year set empty.
                if (metadata != null) {
                    this.this$0.trackInfoArtist = metadata.artist;
                    this.this$0.trackInfoAlbum = metadata.album;
                    this.this$0.trackInfoYear = metadata.year;
                } else {
                    this.this$0.trackInfoArtist = "";
                    this.this$0.trackInfoAlbum = "";
                    this.this$0.trackInfoYear = "";
                }
                this.this$0.trackInfoShoutcast = "";
                this.this$0.trackInfoDescription = this.val$item.description;
                Audio180359.prepareTrackInfo(this.this$0);
                this.this$0.showingTrackInfo = true;
                Audio180359.refreshTrackInfoView(this.this$0);
                this.this$0.showDialog(2);
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
            }
        }
