/*
 * Predicate that casts its argument to Uri and returns IntentSanitizer.Builder.i of it, throwing
 * ClassCastException for other non-null types. and, or and negate combine through Predicates.
 */
package unnamed;

import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class UriPredicate implements Predicate
{
@Override
public Predicate and(Predicate other0)
{
	return Predicates.and(this, other0);
}

@Override
public Predicate negate()
{
	return Predicates.negate(this);
}

@Override
public Predicate or(Predicate other0)
{
	return Predicates.or(this, other0);
}

@Override
public final boolean test(Object template)
{
	return IntentSanitizer.Builder.i((Uri) template);
}
}
