package com.valrotra.OmarAbdullah;

/**
 * The playlist managers' last status. It is stored in preferences by name() and read back with
 * valueOf, so renaming a constant breaks statuses already stored.
 */
public enum PlaylistStatus {
    /**
     * Only names are stored, so the constants may be reordered.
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
