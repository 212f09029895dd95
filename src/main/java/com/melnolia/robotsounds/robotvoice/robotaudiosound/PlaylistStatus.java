package com.melnolia.robotsounds.robotvoice.robotaudiosound;

/**
 * Status of the last load, expand or save of a playlist manager, kept in its shared preferences by name.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant loses the status stored under its old name.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
