package unnamed;

import com.google.common.graph.Graph;

/**
 * Extension methods for {@link com.google.common.graph.Graph}.
 */
public final class GraphNeighbors<N> {

    /**
     * Returns the predecessors of a node in the specified graph.
     */
    public static Iterable predecessors(Graph graph, Object node) {
        // The node must be in the graph; Guava throws IllegalArgumentException otherwise.
        return graph.predecessors(node);
    }

    /**
     * Returns the successors of a node in the specified graph.
     */
    public static Iterable successors(Graph graph, Object node) {
        return graph.successors(node);
    }
}
