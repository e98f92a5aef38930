package com.ZalleRio.BoySongs.AppMusics;

/**
 * The statuses that {@link Audio502760_PlaylistManager} stores while it loads, expands and saves.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
