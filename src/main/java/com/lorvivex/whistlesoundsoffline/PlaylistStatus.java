package com.lorvivex.whistlesoundsoffline;

/**
 * Progress of a playlist manager's last request, kept in its preferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Broadcasts carry these names as strings, so renaming a constant changes what receivers see.
     */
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
