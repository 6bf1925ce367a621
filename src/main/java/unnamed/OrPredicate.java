/*
 * Predicate that combines two stored predicates. test hands both, with the tested object, to
 * Predicates.testOr, and and, or and negate wrap this instance through the same Predicates
 * helpers.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class OrPredicate implements Predicate
{
    public final Predicate first;
    public final Predicate second;

    public OrPredicate (Predicate first, Predicate second)
    {
        this.first = first;
        this.second = second;
    }

    @Override
    public Predicate and(Predicate predicate)
    {
        return Predicates.and(this, predicate);
    }

    @Override
    public Predicate negate()
    {
        return Predicates.negate(this);
    }

    @Override
    public Predicate or(Predicate predicate)
    {
        return Predicates.or(this, predicate);
    }

    @Override
    public final boolean test(Object obj)
    {
        return Predicates.testOr(this.first, this.second, obj);
    }
}
