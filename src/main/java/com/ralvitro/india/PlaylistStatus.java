/*
 * Groups the states by job: UNKNOWN comes first, then the load, expand and save states, each job
 * with a running state followed by its outcomes.
 */
package com.ralvitro.india;

/**
 * Where a PlaylistManager's last LOAD, EXPAND or SAVE stands. The managers store the name in
 * shared preferences, so renaming a constant breaks stored values.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
