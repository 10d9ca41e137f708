/*
 * States a playlist manager reports: loading, expanding and saving each have in-progress, done or
 * failed values.
 */
package com.prisaria.app;

/**
 * What a playlist manager is doing, or how its last operation ended.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
