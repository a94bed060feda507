/*
 * Receives the result of a metadata download for one audio item. Loaded metadata is passed to the
 * owning Audio180359 to show track info for that item. An error with code -1 or -3 stores the
 * message in its lastInvalidHtml field, and any other code is ignored.
 */
package com.mivorio.dev531164.app555936;

        final class Audio180359$16 implements MetadataDownloader.DownloadListener2 {
            final Audio180359 this$0;
            final AudioItem val$item;

            Audio180359$16(Audio180359 audio, AudioItem item) {
                this.this$0 = audio;
                this.val$item = item;
            }

            @Override
            public final void onMetadataLoaded(TrackMetadata2 metadata) {
                this.this$0.showTrackInfo(this.val$item, metadata);
            }

            @Override
            public final void onLoadError(String message, int code) {
                switch (code) {
                    case -1:
                    case -3:
                        this.this$0.lastInvalidHtml = message;
                        return;
                }
            }
        }
