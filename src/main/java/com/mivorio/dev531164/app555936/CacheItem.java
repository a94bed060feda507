package com.mivorio.dev531164.app555936;

/**
 * One entry of the audio cache, keyed by the item's URI in AudioCacheMap.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** A downloaded copy exists at path. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** Where the downloaded copy is (or will be) stored; empty when none was chosen yet. */
    public String path = "";
    /** Playback position in milliseconds. */
    public int progress;

    /**
     * The entry handed out when there is no cache or no entry: not cached, state NONE, no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
