package com.mivorio.dev531164.app555936;

/**
 * Where a PlaylistManager stands with its playlist file. Stored and broadcast by name(), so the
 * constant names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
