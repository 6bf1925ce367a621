package unnamed;

import androidx.core.util.Predicate;

/**
 * Predicate which combines two other predicates.
 */
public final class CombinedPredicate2 implements Predicate {
    public final Predicate first;
    public final Predicate second;

    /**
     * Both predicates are stored as given, without null checks.
     */
    public CombinedPredicate2(Predicate first2, Predicate second2) {
        this.first = first2;
        this.second = second2;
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
        // Both predicates and the argument go to Predicates.testAnd, with first passed ahead of
        // second.
        return Predicates.testAnd(this.first, this.second, t);
    }
}
