package com.mivorio.dev531164.app555936;

/**
 * Forwards resolver callbacks for one item to its owner.
 */
final class AudioItemListener implements RemoteTrackInfoTask2.DownloadListener2 {
	final Audio180267 owner;
	final AudioItem item;

	AudioItemListener(final Audio180267 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackMetadata2 track) {
		owner.showTrackInfo(this.item, track);
	}

	@Override
	public final void onError(final String value, final int code) {
        // Only codes -3 and -1 keep the message as lastBadTrackInfoHtml.
        switch (code)
        {
            case -3:
            case -1: {
                owner.lastBadTrackInfoHtml = value;
                break;
            }
        }
        // Every failure shows the track without stream status.
        owner.showTrackInfo(this.item, TrackMetadata2.empty());
	}
}
