/*
 * Wraps an action string as a Predicate. Its test casts the argument to Uri and passes both to a
 * static helper on IntentSanitizer.Builder. The and, or and negate methods hand this instance to
 * the shared Predicates helpers.
 */
package unnamed;

import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class ActionUriPredicate implements Predicate {
    public final String action;

    public ActionUriPredicate(String action) {
        this.action = action;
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
        // A non-Uri argument throws ClassCastException before the helper runs; a null argument
        // passes through the cast unchanged.
        return IntentSanitizer.Builder.k(this.action, (Uri) t);
    }
}
