/*
 * States a playlist manager reports while loading, expanding and saving a playlist, with an error
 * state for each stage and cancelled states for loading and expanding.
 */
package com.mivorio.dev781143.app1015996;

/**
 * Status of a playlist manager. The names are stored in preferences and broadcast as extras, and
 * read back with valueOf, so they must not be renamed.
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
