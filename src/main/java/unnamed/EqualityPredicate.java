/*
 * Holds an expected value and compares each tested argument with it through
 * Predicates.objectsEqual, passing expected first. The and, or and negate methods wrap this
 * instance via the same Predicates class.
 */
package unnamed;

import androidx.core.util.Predicate;

/**
 * Predicate which tests if an object is equals to another object.
 */
public final class EqualityPredicate implements Predicate {
    public final Object expected;

    public EqualityPredicate(Object expected) {
        this.expected = expected;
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
        return Predicates.objectsEqual(this.expected, t);
    }
}
