package unnamed;

import com.google.common.graph.Network;

/**
 * Static forwarders to the Network's predecessors and successors of one node.
 */
public final class NetworkNeighbors<N, E>
{
    public static Iterable predecessors(Network self, Object node)
    {
        return self.predecessors(node);
    }

    public static Iterable successors(Network self, Object node)
    {
        return self.successors(node);
    }
}
