package com.mivorio.dev531164.app555936;

/**
 * The user's player preference: play tracks from the network, or from the offline cache.
 */
public enum PlayerType {
    STREAM, CACHE
}
