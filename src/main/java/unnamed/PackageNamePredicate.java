/*
 * Predicate bound to one package name. test casts its argument to ComponentName and passes it,
 * with the stored name, to IntentSanitizer.Builder.m; and, or and negate compose through
 * Predicates.
 */
package unnamed;

import android.content.ComponentName;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class PackageNamePredicate implements Predicate{

    public final String packageName;

    public PackageNamePredicate(String str) {
        this.packageName = str;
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
     * A non-ComponentName argument fails the cast with ClassCastException.
     */
    @Override
    public final boolean test(Object obj) {
        return IntentSanitizer.Builder.m(this.packageName, (ComponentName) obj);
    }
}
