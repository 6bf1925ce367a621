/*
 * Wraps one predicate and answers test through Predicates.testNegated with that inner predicate.
 * The and, or and negate methods pass this wrapper itself to the Predicates helpers.
 */
package unnamed;

import androidx.core.util.Predicate;

/**
 * Passes when the inner predicate fails.
 */
public final class NegatedPredicate implements Predicate {
    public final Predicate inner;

    public NegatedPredicate(Predicate predicate) {
        this.inner = predicate;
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
    public final boolean test(Object t) {
        return Predicates.testNegated(this.inner, t);
    }
}
