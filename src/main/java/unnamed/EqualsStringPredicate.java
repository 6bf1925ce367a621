/*
 * Tests whether an object equals the string given at construction by calling expectedString.equals
 * on the object cast to String. A non-String object throws ClassCastException, and a null object
 * tests false. The and, negate and or methods pass this instance to the matching Predicates
 * methods.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class EqualsStringPredicate implements Predicate {
    /**
     * A null expectedString makes test throw NullPointerException.
     */
    public final String expectedString;

    public EqualsStringPredicate(String expectedString) {
        this.expectedString = expectedString;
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
    public final boolean test(Object obj) {
        return this.expectedString.equals((String) obj);
    }
}
