package com.quabefen.live4dresults.result;

public enum FetchMode {
	/**
	 * Fetch not applicable.
	 */
	NONE,
	/**
	 * A fetch intended to return past results.
	 */
	PAST,
	/**
	 * A user-initiated fetch request via refresh.
	 */
	REFRESH,
	/**
	 * A new result was pushed by the server.
	 */
	PUSH,
	/**
	 * A background fetch request.
	 */
	BACKGROUND,
	/**
	 * A background fetch request made by the poller.
	 */
	BACKGROUND_POLLER,
	/**
	 * A correction of an earlier result.
	 */
	CORRECTION,
	/**
	 * A result fetched live.
	 */
	WSLIVE;

	/**
	 * Only fetches that can bring a newly drawn result notify. NONE, PAST and CORRECTION never do.
	 */
	public static boolean shouldNotifyNewResult(FetchMode tag) {
		return tag == REFRESH || tag == BACKGROUND || tag == BACKGROUND_POLLER || tag == PUSH || tag == WSLIVE;
	}

	/**
	 * PAST counts as user-initiated alongside REFRESH.
	 */
	public static boolean isUserInitiatedFetch(FetchMode tag) {
		return tag == PAST || tag == REFRESH;
	}
}
