/*
 * Checks and orders lotto number strings. isDigitsOnly accepts only non-empty strings of ASCII
 * digits, countValidNumbers counts such strings, and sortLottoNumbersIfComplete sorts a slice
 * numerically only when that count equals the expected one.
 */
package com.quabefen.live4dresults.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NumberUtil {

    public static boolean isDigitsOnly(String str) {
        if (str == null) return false;
        int len = str.length();
        if (len == 0) return false;
        for (int i=0; i<len; i++) {
            char ch = str.charAt(i);
            if (ch<'0' || ch>'9') {
                return false;
            }
        }
        return true;
    }
    public static int countValidNumbers(List<String> numbers) {
        if (numbers == null) return 0;
        int count = 0;
        for(int i=0, s=numbers.size(); i<s; i++) {
            if (isDigitsOnly(numbers.get(i))) {
                count++;
            }
        }
        return count;
    }


    private static final Comparator<String> NUM_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {
            // Equal strings return early. Otherwise both are parsed as base-10 longs, so "999"
            // sorts before "1000" and "007" ties with "7".
            if (s1 ==  s2) {
                return 0;
            }
            if (s1.equals(s2)) {
                return 0;
            }
            long num1 = Long.parseLong(s1, 10);
            long num2 = Long.parseLong(s2, 10);
            if (num1<num2) return -1;
            if (num1>num2) return 1;
            return 0;
        }
    };

    /**
     * This makes sure numbers between indexes first and last(inclusive) are sorted only if the given list contains expectedCount. Otherwise nothing.
     */
    public static void sortLottoNumbersIfComplete(List<String> numbers, int expectedCount, int first, int last) {
        if (countValidNumbers(numbers) == expectedCount) {
            // The subList is a view, so sorting it reorders first..last inside the caller's list.
            // For example, ["4321","0123","x"] with expectedCount 2, first 0 and last 1 becomes
            // ["0123","4321","x"]. The range must hold only digit strings, or parsing throws.
            List<String> subList = numbers.subList(first, last + 1);
            Collections.sort(subList, NUM_COMPARATOR);
        }
    }
}
