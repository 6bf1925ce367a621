/*
 * Static helpers that expose the four entry groups of a Guava SortedMapDifference as raw Maps:
 * differing, shared, left-only and right-only.
 */
package unnamed;

import com.google.common.collect.SortedMapDifference;

import java.util.Map;

public final class MapDifferences <K extends Object, V extends Object> {
  @SuppressWarnings("rawtypes")
  public static Map differing(SortedMapDifference differences) {
    // Holds keys present on both sides with unequal values; Guava gives each value as a
    // ValueDifference carrying the left and right values.
    return differences.entriesDiffering();
  }

  @SuppressWarnings("rawtypes")
  public static Map inCommon(SortedMapDifference differences) {
    return differences.entriesInCommon();
  }

  @SuppressWarnings("rawtypes")
  public static Map onlyOnLeft(SortedMapDifference differences) {
    return differences.entriesOnlyOnLeft();
  }

  @SuppressWarnings("rawtypes")
  public static Map onlyOnRight(SortedMapDifference differences) {
    return differences.entriesOnlyOnRight();
  }
}
