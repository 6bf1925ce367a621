/*
 * Stateless Predicate whose test delegates to Predicates.isNull. The and, or and negate methods
 * wrap this instance through the same Predicates helpers.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class IsNullPredicate implements Predicate {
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
    return Predicates.isNull(t);
  }
}
