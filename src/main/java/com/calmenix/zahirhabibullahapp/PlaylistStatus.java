/*
 * Names the stages a playlist manager goes through while it loads, expands and saves its playlist,
 * and whether each stage succeeded, failed or was cancelled.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Where a playlist manager stands with its playlist. The managers store the name in their
 * preferences and send it with their ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
	/** Nothing stored yet. */
	UNKNOWN,
	LOADING,
	/** Loaded from a file younger than the max age. */
	FRESH,
	/** The file is older than the max age, or dated in the future. */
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
