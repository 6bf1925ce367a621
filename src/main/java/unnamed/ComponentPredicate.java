/*
 * Compares each tested ComponentName with the one fixed at construction. The and, or and negate
 * methods build combinations through the shared Predicates helpers.
 */
package unnamed;

import android.content.ComponentName;

import androidx.core.util.Predicate;

/**
 * Predicate which tests if the component name matches a specific name.
 */
public final class ComponentPredicate implements Predicate {
    public final ComponentName component;

    public ComponentPredicate(ComponentName component2) {
        this.component = component2;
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
        // Relies on ComponentName.equals, so a null argument gives false. A non-ComponentName
        // argument throws ClassCastException at the cast, and a null stored component throws
        // NullPointerException.
        return this.component.equals((ComponentName) t);
    }
}
