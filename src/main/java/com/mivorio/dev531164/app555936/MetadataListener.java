package com.mivorio.dev531164.app555936;

/**
 * Receives the tags that RemoteTrackInfoTask or AssetInfoTask read, on the main thread.
 */
public interface MetadataListener {
    /** The file's tags; null when the file could not be read. */
    void onMetadataLoaded(TrackMetadata metadata);
}
