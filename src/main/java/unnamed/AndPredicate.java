/*
 * Joins two predicates held in final fields. Its test hands both of them, plus the tested value,
 * to Predicates.testAnd. The and, or and negate methods wrap this whole pair through the same
 * Predicates helpers, so combinations can nest to any depth.
 */
package unnamed;

import androidx.core.util.Predicate;

/**
 * Passes when both predicates pass.
 */
public final class AndPredicate implements Predicate {
    public final Predicate first;
    public final Predicate second;

    public AndPredicate(Predicate first, Predicate second) {
        this.first = first;
        this.second = second;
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
        return Predicates.testAnd(this.first, this.second, t);
    }
}
