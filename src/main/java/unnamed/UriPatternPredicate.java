/*
 * A Predicate that keeps a string fixed at construction. Its test casts the object to Uri and
 * returns IntentSanitizer.Builder.n of that string and the Uri, and a non-Uri object throws
 * ClassCastException. The and, negate and or methods pass this instance to the matching Predicates
 * methods.
 */
package unnamed;

import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class UriPatternPredicate implements Predicate {
    public final String expectedPattern;

    public UriPatternPredicate(String expectedPattern) {
        this.expectedPattern = expectedPattern;
    }

    @Override
    public Predicate and(Predicate predicate) {
        return Predicates.and(this, predicate);
    }

    @Override
    public Predicate negate() {
        return Predicates.negate(this);
    }

    @Override
    public Predicate or(Predicate predicate) {
        return Predicates.or(this, predicate);
    }

    @Override
    public final boolean test(Object obj) {
        return IntentSanitizer.Builder.n(this.expectedPattern, (Uri) obj);
    }
}
