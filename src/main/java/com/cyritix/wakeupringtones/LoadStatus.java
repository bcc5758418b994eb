package com.cyritix.wakeupringtones;

/**
 * The state of the last operation of a playlist manager. It is stored by name in the manager's
 * preferences, so a constant must not be renamed.
 */
public enum LoadStatus {
    /**
     * Constants can be reordered, since only their names are stored.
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
