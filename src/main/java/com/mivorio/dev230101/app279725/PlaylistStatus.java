/*
 * Lists the phases of loading, expanding and saving a playlist, each with its own in-progress,
 * success, error and cancelled outcome.
 */
package com.mivorio.dev230101.app279725;

/**
 * What Audio30772_PlaylistManager last did, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
