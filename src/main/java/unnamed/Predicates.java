/*
 * Static helpers that build and evaluate composite androidx Predicates. and, or and negate wrap
 * their arguments in AndPredicate, OrPredicate and NegatedPredicate, while testAnd, testOr and
 * testNegated carry the matching boolean logic for a given object. isEqualTo picks a null-testing
 * or an equality predicate depending on its target. IntentSanitizerPredicate delegates its
 * combinators here.
 */
package unnamed;

import android.annotation.SuppressLint;

import androidx.core.util.Predicate;

import java.util.Objects;

public final class Predicates<T> {
    public static boolean isNull(Object obj) {
        return Objects.isNull(obj);
    }

    /**
     * obj must not be null or a NullPointerException is thrown; obj2 may be null, and the result
     * then depends on obj's equals.
     */
    public static boolean objectsEqual(Object obj, Object obj2) {
        return obj.equals(obj2);
    }

    @SuppressLint({"MissingNullability"})
    public static <T> Predicate<T> isEqualTo(@SuppressLint({"MissingNullability"}) Object obj) {
        // A null target gets IsNullPredicate, anything else EqualityPredicate.
        return obj == null ? new IsNullPredicate() : new EqualityPredicate(obj);
    }

    @SuppressLint({"MissingNullability"})
    public static Predicate and(Predicate predicate, @SuppressLint({"MissingNullability"}) Predicate predicate2) {
        Objects.requireNonNull(predicate2);
        return new AndPredicate(predicate, predicate2);
    }

    @SuppressLint({"MissingNullability"})
    public static Predicate negate(Predicate predicate) {
        return new NegatedPredicate(predicate);
    }

    @SuppressLint({"MissingNullability"})
    public static <T> Predicate<T> not(@SuppressLint({"MissingNullability"}) Predicate<? super T> predicate) {
        Objects.requireNonNull(predicate);
        // Delegates to the predicate's own negate(); the cast to Predicate<T> is unchecked.
        return (Predicate<T>) predicate.negate();
    }

    @SuppressLint({"MissingNullability"})
    public static Predicate or(Predicate predicate, @SuppressLint({"MissingNullability"}) Predicate predicate2) {
        Objects.requireNonNull(predicate2);
        return new OrPredicate(predicate, predicate2);
    }

    public static boolean testAnd(Predicate predicate, Predicate predicate2, Object obj) {
        // Short-circuits, so predicate2 is never tested when predicate returns false.
        return predicate.test(obj) && predicate2.test(obj);
    }

    public static boolean testNegated(Predicate predicate, Object obj) {
        return !predicate.test(obj);
    }

    public static boolean testOr(Predicate predicate, Predicate predicate2, Object obj) {
        // Short-circuits, so predicate2 is never tested when predicate returns true.
        return predicate.test(obj) || predicate2.test(obj);
    }
}
