package com.mivorio.dev531164.app555936;

/**
 * The audio cache as AudioCacheService and AudioCacheMap offer it. Entries are keyed by the item's
 * URI; the setters create a missing entry.
 */
public interface CacheConnection {
    CacheItem getItem(String itemUri);

    /** The folder the downloaded files go to. */
    String getCachePath();

    void setListener(CacheListener listener);

    void setProgress(String itemUri, int progress);

    void setProgressStatus(String itemUri, int progress, CacheItem.CacheState status);

    void setStatus(String itemUri, CacheItem.CacheState status);

    void setPath(String itemUri, String path);

    void setCached(String itemUri, boolean cached);

    boolean contains(String itemUri);

    boolean isCached(String itemUri);

    CacheItem.CacheState getStatus(String itemUri);

    String getPath(String itemUri);

    /** Where HttpDownloader writes the item's file until the download completes. */
    String getTempPath(String itemUri);

    /** A file path in the cache folder for the item, the same for the same URI. */
    String generatePath(String itemUri);
}
