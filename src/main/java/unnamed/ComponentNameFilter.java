/*
 * Predicate over ComponentName values. test casts its argument and hands it to
 * IntentSanitizer.Builder.d, while and, or and negate build composites through the Predicates
 * helpers, with this filter as the first operand.
 */
package unnamed;

import android.content.ComponentName;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class ComponentNameFilter implements Predicate{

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
     * An argument that is not a ComponentName fails the cast with ClassCastException.
     */
    @Override
    public final boolean test(Object obj) {
        return IntentSanitizer.Builder.d((ComponentName) obj);
    }
}
