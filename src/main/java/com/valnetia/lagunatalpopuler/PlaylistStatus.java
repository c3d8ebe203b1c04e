package com.valnetia.lagunatalpopuler;

/** What a playlist manager is doing or last did; kept in its preferences for other components. */
public enum PlaylistStatus {
	UNKNOWN, STALE, FRESH, NOT_FOUND, ERROR_LOADING, ERROR_SAVING, SAVING, SAVED, LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
