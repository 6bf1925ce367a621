/*
 * Counts and sorts lists of decimal digit strings by numeric value. sortNumericRange first uses
 * countNumeric to check that the whole list holds exactly expectedCount digit-only entries. It
 * then sorts the inclusive index range from..to in place through a subList view.
 */
package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NumericStrings {
    private static final Comparator<String> NUMERIC_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String left, String right) {
            // Identical or equal strings return 0 before any parsing, so two equal non-numeric
            // strings do not throw.
            if (left == right || left.equals(right))
                return 0;

            // Strings are compared as base-10 longs, so "007" and "7" compare equal. A non-numeric
            // string, or one beyond the long range, throws NumberFormatException.
            long lval = Long.parseLong(left, 10);
            long rval = Long.parseLong(right, 10);
            if (lval<rval)
                return -1;
            if (lval>rval)
                return 1;
            return 0;
        }
    };

    public static int countNumeric(List<String> numbers) {
        // A null list counts as zero numeric entries.
        if (numbers==null)
            return 0;

        int count = 0;
        for (int i=0, n=numbers.size(); i<n; i++) {
            if (isNumeric(numbers.get(i)))
                ++count;
        }

        return count;
    }

    public static boolean isNumeric(String s) {
        if (s == null)
            return false;

        int l = s.length();
        if (l==0)
            return false;

        for (int i=0; i<l; i++) {
            char c = s.charAt(i);
            // Only ASCII '0' to '9' count; signs, spaces and other digits fail, as does the empty
            // string.
            if (c<'0' || c>'9')
                return false;
        }

        return true;
    }

    public static void sortNumericRange(List<String> numbers, int expectedCount, int from, int to) {
        if (countNumeric(numbers)==expectedCount) {
            // to is inclusive. For example, ["10","9","2"] with expectedCount 3, from 0 and to 2
            // becomes ["2","9","10"], where plain string order would give ["10","2","9"].
            Collections.sort(numbers.subList(from, to+1), NUMERIC_COMPARATOR);
        }
    }
}
