/*
 * Static helpers handing a Guava value graph's predecessors or successors of one node back as raw
 * Iterables.
 */
package unnamed;

import com.google.common.graph.ValueGraph;

public final class ValueGraphNeighbors<N, V> {
  /**
   * Guava throws IllegalArgumentException for a node not in the graph.
   */
  public static Iterable predecessorsOf(ValueGraph obj, Object node) {
    return obj.predecessors(node);
  }

  public static Iterable successorsOf(ValueGraph obj, Object node) {
    return obj.successors(node);
  }
}
