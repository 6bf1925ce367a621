package unnamed;

import java.util.Map;

/**
 * Receives fetched lottery results.
 */
public interface ResultsListener {

    /**
     * Called with the fetched lottery results.
     */
    void onResults(FetchReason fetchReason, Map<String, DrawResult> resultMap);
}
