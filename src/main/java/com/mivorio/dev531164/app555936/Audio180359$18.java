/*
 * Shows track info for one item using only its title and description, with every other field set
 * empty. It then shows dialog 2 and records an analytics event labelled as an AssetFileDescriptor
 * error.
 */
package com.mivorio.dev531164.app555936;

        final class Audio180359$18 implements Runnable {
            final Audio180359 this$0;
            final AudioItem val$item;

            Audio180359$18(Audio180359 audio, AudioItem item) {
                this.this$0 = audio;
                this.val$item = item;
            }

            @Override
            public final void run() {
                this.this$0.removeDialog(3);
                Audio180359.clearTrackInfo(this.this$0);
                // The view is refreshed once right after clearing and again after the new fields
                // are set, and here prepareTrackInfo runs after that second refresh.
                Audio180359.refreshTrackInfoView(this.this$0);
                this.this$0.trackInfoTitle = this.val$item.title;
                this.this$0.trackInfoArtist = "";
                this.this$0.trackInfoAlbum = "";
                this.this$0.trackInfoYear = "";
                this.this$0.trackInfoShoutcast = "";
                this.this$0.trackInfoDescription = this.val$item.description;
                Audio180359.refreshTrackInfoView(this.this$0);
                Audio180359.prepareTrackInfo(this.this$0);
                this.this$0.showingTrackInfo = true;
                this.this$0.showDialog(2);
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
            }
        }
