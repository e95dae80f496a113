/*
 * Builds a directed graph from start/end pairs collected by a Builder and stores it as a reverse
 * adjacency map: each node maps to the set of nodes that have an edge into it. Every endpoint gets
 * a key, so nodes() lists all nodes, and a node with no incoming edges maps to an empty set.
 * findCycles walks backwards along incoming edges from every node, keeping the current path, and
 * records a cycle whenever an incoming node is already on that path. cyclesAsString prints one
 * cycle per line with comma-separated elements.
 */
package com.dalsatro.n6platform.util.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Graph<T> {

    private static final class Edge<T> {
        private final T start;
        private final T end;

        private Edge(T start, T end) {
            this.start = start;
            this.end = end;
        }

    }

    public static final class Builder<T> {
        private final Collection<Edge<T>> edges = new ArrayList<>();

        public Builder<T> addEdge(T start, T end) {
            edges.add(new Edge<>(start, end));
            return this;
        }

        public Graph<T> build() {
            return new Graph<>(this);
        }
    }

    /**
     * Set of nodes whose edges destination is the key.
     */
    private final Map<T, Set<T>> incoming;

    /**
     * Each edge adds its start to the set keyed by its end, and repeated edges collapse in that
     * set; a self-loop a->a puts a into its own set.
     */
    private Graph(Builder<T> builder) {
        Map<T, Set<T>> tmpIncoming = new HashMap<>();

        for (Edge<T> edge : builder.edges) {
            Set<T> nodes = tmpIncoming.get(edge.end);
            if (nodes == null) {
                nodes = new HashSet<>();
                tmpIncoming.put(edge.end, nodes);
            }
            nodes.add(edge.start);
            // ensure that even if there's no entry for a node is present in map
            nodes = tmpIncoming.get(edge.start);
            if (nodes == null) {
                tmpIncoming.put(edge.start, new HashSet<>());
            }
        }

        // Only the outer map is wrapped; the inner sets stay HashSets, which is why
        // getIncomingNodes wraps each one before returning it.
        incoming = immutableCopy(tmpIncoming);
    }

    /**
     * Creates immutable map from input map
     *
     * @param map
     * @return map containing values from input map
     */
    public static <K, V> Map<K, V> immutableCopy(Map<K, V> map) {
        Map<K, V> copy = new HashMap<>();
        if (map != null && !map.isEmpty()) {
            copy.putAll(map);
        }
        return Collections.unmodifiableMap(copy);
    }

    public List<T> nodes() {
        return new ArrayList<>(incoming.keySet());
    }

    /**
     * Pass only nodes returned by nodes(); for any other node the map lookup gives null, and
     * Collections.unmodifiableSet throws NullPointerException on null.
     */
    public Iterable<T> getIncomingNodes(T node) {
        return Collections.unmodifiableSet(incoming.get(node));
    }

    public List<List<T>> findCycles() {
        List<List<T>> cycles = new ArrayList<>();
        for (T end : incoming.keySet()) {
            trace(end, new ArrayList<>(), cycles);
        }
        return cycles;
    }

    /**
     * Depth-first search with no visited set, ending only when a node on the path repeats. For
     * edges a->b, b->c, c->a, trace(a) builds the path [c,b,a] and then meets c again; the
     * backward copy gives [a,b,c] and the reversal stores [c,b,a]. In each stored cycle, every
     * element has an edge coming from the element after it.
     */
    private void trace(T node, List<T> path, List<List<T>> cycles) {
        Set<T> in = incoming.get(node);
        if (in == null || in.isEmpty()) {
            return;
        }
        for (T child : in) {
            if (path.contains(child)) {
                List<T> newCycle = new ArrayList<>();
                for (int i = path.size() - 1; i >= 0; i--) {
                    newCycle.add(path.get(i));
                    if (path.get(i).equals(child)) {
                        break;
                    }
                }
                // A new cycle is dropped when it contains every node of any cycle already stored.
                // Because of this, the same cycle found again from another start node, in rotated
                // order, is reported only once.
                boolean find = false;
                for (List<T> oldCycle : cycles) {
                    if (newCycle.containsAll(oldCycle)) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    Collections.reverse(newCycle);
                    cycles.add(newCycle);
                }
            } else {
                List<T> newPath = new ArrayList<>(path);
                newPath.add(child);
                trace(child, newPath, cycles);
            }
        }
    }

    public static <T> String cyclesAsString(Iterable<List<T>> cycles, boolean printClassname) {
        StringBuilder stringBuilder = new StringBuilder();
        for (List<T> cycle : cycles) {
            boolean first = true;
            for (T t : cycle) {
                if (first) {
                    first = false;
                } else {
                    stringBuilder.append(',');
                }
                stringBuilder.append(printClassname ? t.getClass().getName() : t.toString());
            }

            stringBuilder.append('\n');
        }
        return stringBuilder.toString();
    }

    public static <T> String cyclesAsString(List<List<T>> cycles) {
        return cyclesAsString(cycles, false);
    }
}
