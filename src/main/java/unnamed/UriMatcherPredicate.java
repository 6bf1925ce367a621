/*
 * Adapts a UriMatcher into an androidx Predicate, so that URI matching can be combined with and,
 * or and negate through Predicates. test casts its argument to Uri and passes it with the matcher
 * to UriMatcherCompat.a.
 */
package unnamed;

import android.content.UriMatcher;
import android.net.Uri;

import androidx.core.content.UriMatcherCompat;
import androidx.core.util.Predicate;

public final class UriMatcherPredicate implements Predicate {
    public final UriMatcher matcher;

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

    public UriMatcherPredicate(UriMatcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public final boolean test(Object uri) {
        // A non-Uri argument throws ClassCastException.
        return UriMatcherCompat.a(this.matcher, (Uri) uri);
    }
}
