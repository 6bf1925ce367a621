/*
 * A String predicate. test casts its argument to String and returns a static
 * IntentSanitizer.Builder check on it, while and, or and negate are built by Predicates with this
 * instance first.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class CategoryFilterPredicate implements Predicate {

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
        return IntentSanitizer.Builder.h((String) obj);
    }
}
