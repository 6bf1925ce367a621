/*
 * Checks whether a value is watched under a given key. load indexes entries into two maps of value
 * sets: one by exact key for every entry, and one by character-sorted key for entries with
 * sortKeys set. contains looks in the exact map first and falls back to the sorted map.
 * getInstance creates one shared instance on its first call, loaded from the settings' watch list.
 */
package unnamed;

import com.quabefen.live4dresults.Settings;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WatchListMatcher {
    private static WatchListMatcher instance;

    public static WatchListMatcher getInstance() {
        if (instance == null) {
            instance = new WatchListMatcher();
            // Loaded only when the instance is created, so later settings changes take effect only
            // through another load call.
            instance.load(Settings.getInstance().getWatchList());
        }
        return instance;
    }

    // Sorting the characters lets any permutation of a key match.
    private static String sortChars(String input) {
        char[] chars = input.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    private Map<String, Set<String>> setsByKey;
    private Map<String, Set<String>> sortedSetsByKey;

    /**
     * Each call replaces both maps and rebuilds the index; entries with the same key, or keys that
     * sort alike, merge their values into one set.
     */
    public void load(Collection<WatchEntry> watchList) {
        setsByKey = new HashMap<>();
        sortedSetsByKey = new HashMap<>();

        for (WatchEntry entry : watchList) {
            // Empty items, such as the middle one in "12,,34", are skipped below.
            String[] items = entry.values.split(",");

            if (entry.sortKeys) {
                String sortedKey = sortChars(entry.key);
                Set<String> sortedSet = sortedSetsByKey.get(sortedKey);

                if (sortedSet == null) {
                    sortedSet = new HashSet<>();
                    sortedSetsByKey.put(sortedKey, sortedSet);
                }

                for (String value : items) {
                    if (value.length() == 0) continue;
                    sortedSet.add(value);
                }
            }

            // Every entry, sorted or not, is also indexed under its exact key.
            Set<String> list = setsByKey.get(entry.key);

            if (list == null) {
                list = new HashSet<>();

                setsByKey.put(entry.key, list);
            }

            for (String value : items) {
                if (value.length() == 0) continue;
                list.add(value);
            }
        }
    }

    public boolean contains(String value, String key) {
        // An exact key is tried first, and the sorted form when that has no such value. For
        // example, "4321" sorts to "1234" and finds an entry saved as "1234" with sortKeys.
        Set<String> set = setsByKey.get(key);

        if (set == null || !set.contains(value)) {
            String sortedKey = sortChars(key);
            set = sortedSetsByKey.get(sortedKey);
        }

        // null here means the sorted map has no entry for the sorted key either.
        if (set == null) return false;

        return set.contains(value);
    }
}
