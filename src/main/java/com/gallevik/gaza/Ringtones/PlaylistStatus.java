/*
 * Names the stages and outcomes of the playlist manager's load, expand and save work, with UNKNOWN
 * before anything is recorded.
 */
package com.gallevik.gaza.Ringtones;

/**
 * Where the playlist manager's last operation stands.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
