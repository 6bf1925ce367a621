/*
 * Pairs a Class with an inner predicate. test passes both, plus the tested object, to
 * IntentSanitizer.Builder.p, and and, or and negate compose this instance through the Predicates
 * helpers.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class TypedPredicate implements Predicate{

    public final Class type;
    public final Predicate predicate;

    public TypedPredicate(Class type, Predicate predicate) {
        this.type = type;
        this.predicate = predicate;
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

    /**
     * No cast happens here, so an object of any type reaches the call.
     */
    @Override
    public final boolean test(Object obj) {
        return IntentSanitizer.Builder.p(this.type, this.predicate, obj);
    }
}
