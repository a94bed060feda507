/*
 * Callback registered through CacheConnection.setListener, given an item's URI and its new cache
 * state.
 */
package com.mivorio.dev531164.app555936;

public interface CacheListener {
    void onStatusChanged(String itemUri, CacheItem.CacheState newStatus);
}
