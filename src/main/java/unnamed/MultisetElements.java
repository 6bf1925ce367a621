/*
 * Static forwarders to SortedMultiset.elementSet. The result is returned either as a plain Set or,
 * because a sorted multiset's element set is sorted, as a SortedSet.
 */
package unnamed;

import com.google.common.collect.SortedMultiset;

import java.util.Set;
import java.util.SortedSet;

public final class MultisetElements<E>
{

    public static Set elementSet(SortedMultiset self)
    {
        return self.elementSet();
    }

    public static SortedSet sortedElementSet(SortedMultiset self)
    {
        return self.elementSet();
    }
}
