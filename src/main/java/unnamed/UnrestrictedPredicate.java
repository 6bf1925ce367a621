/*
 * A Predicate whose test returns IntentSanitizer.Builder.f applied to the object unchanged. The
 * and, negate and or methods pass this instance to the matching Predicates methods.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class UnrestrictedPredicate implements Predicate {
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
        return IntentSanitizer.Builder.f(obj);
    }
}
