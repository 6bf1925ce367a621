/*
 * A Predicate whose test result comes from IntentSanitizer.Builder.l applied to the tested object,
 * while its and, or and negate methods build composite predicates through the Predicates helpers.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class IntentSanitizerPredicate implements Predicate {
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
    public final boolean test(Object object) {
        return IntentSanitizer.Builder.l(object);
    }
}
