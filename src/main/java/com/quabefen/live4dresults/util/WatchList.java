/*
 * Answers whether a drawn number wins a watched prize, using two lookups built from the saved
 * watch entries. One map is keyed by the exact number; the other is keyed by the number's digits
 * sorted, and is filled only for entries that want any ordering. getInstance builds the single
 * shared instance from Settings on first use, and buildLookup replaces both maps whenever it is
 * called again.
 */
package com.quabefen.live4dresults.util;

import com.quabefen.live4dresults.Settings;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.WatchEntry;

public class WatchList {
    private Map<String, Set<String>> watchedNumbers;
    private Map<String, Set<String>> watchedSortedNumbers;

    private static WatchList INSTANCE = null;

    /**
     * Sorting the digits gives every rearrangement the same key: "4312" and "1234" both map to
     * "1234".
     */
    private static String getPermutationBase(String number) {
        char[] str = number.toCharArray();
        Arrays.sort(str);
        return new String(str);
    }

    /**
     * Entries with the same key, or the same sorted digits, merge their prize sets. Tokens are
     * split on commas without trimming, and only empty tokens are skipped.
     */
    public void buildLookup(final Collection<WatchEntry> numbers) {
        watchedNumbers = new HashMap<String, Set<String>>();
        watchedSortedNumbers = new HashMap<String, Set<String>>();

        for (final WatchEntry num : numbers) {
            final String[] prizeTokens = num.values.split(",");

            if (num.sortKeys) {
                String pb = getPermutationBase(num.key);
                Set<String> pbPrizes = watchedSortedNumbers.get(pb);
                if (pbPrizes == null) {
                    pbPrizes = new HashSet<String>();
                    watchedSortedNumbers.put(pb, pbPrizes);
                }

                for (final String prize : prizeTokens) {
                    if (prize.length() != 0) {
                        pbPrizes.add(prize);
                    }
                }
            }

            // Each entry is also stored under its exact key, whether or not it allows
            // permutations.
            Set<String> prizes = watchedNumbers.get(num.key);
            if (prizes == null) {
                prizes = new HashSet<String>();
                watchedNumbers.put(num.key, prizes);
            }

            for (final String prize : prizeTokens) {
                if (prize.length() != 0) {
                    prizes.add(prize);
                }
            }
        }
    }

    /**
     * The permutation map is consulted only when the exact number has no entry at all. Example:
     * key "1234" with sortKeys and prizes "1st" makes ("1st", "4321") true through the base
     * "1234", but an exact entry for "4321" lacking "1st" would make it false.
     */
    public boolean isWatchedNumber(String prize, String number) {
        Set<String> prizes = watchedNumbers.get(number);
        if (prizes == null) {
            String pb = getPermutationBase(number);
            prizes = watchedSortedNumbers.get(pb);
        }

        if (prizes == null) {
            return false;
        }

        return prizes.contains(prize);
    }

    /**
     * Built once from the settings at first call; later changes to the watch list are not picked
     * up unless buildLookup runs again.
     */
    public static WatchList getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WatchList();
            INSTANCE.buildLookup(Settings.getInstance().getWatchList());
        }

        return INSTANCE;
    }
}
