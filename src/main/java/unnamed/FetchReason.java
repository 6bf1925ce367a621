package unnamed;

/**
 * Reasons for fetching lottery results.
 */
public enum FetchReason {
    NONE,
    INITIAL_LOAD,
    PAST,
    REFRESH,
    PUSH,
    BACKGROUND,
    BACKGROUND_POLLER,
    CORRECTION,
    WSLIVE;

    /**
     * Returns true if the fetch reason is user-initiated.
     */
    public static boolean isUserInitiatedFetch(FetchReason reason) {
        // Only PAST and REFRESH count as user-initiated; INITIAL_LOAD does not.
        return reason == PAST || reason == REFRESH;
    }

    /**
     * Determines whether the app should notify about the fetched result.
     */
    public static boolean shouldNotifyNewResult(FetchReason reason) {
        // REFRESH is the only reason that is both user-initiated and notifying. NONE,
        // INITIAL_LOAD, PAST and CORRECTION never notify.
        return reason == FetchReason.REFRESH
                || reason == FetchReason.BACKGROUND
                || reason == FetchReason.BACKGROUND_POLLER
                || reason == FetchReason.PUSH
                || reason == FetchReason.WSLIVE;
    }
}
