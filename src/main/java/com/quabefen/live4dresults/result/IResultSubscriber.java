/*
 * Receives a batch of string-keyed results with the FetchMode that produced them.
 */
package com.quabefen.live4dresults.result;

import java.util.Map;

public interface IResultSubscriber {
	void onResults(FetchMode tag, Map<String, Result> results);
}
