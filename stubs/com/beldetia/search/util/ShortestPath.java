/* Working replacement for the toolkit's shortest path finder (com.beldetia.search.util.ShortestPath), written from its callers in beldetia SSS. */
package com.beldetia.search.util;

import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import com.google.common.base.Optional;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Shortest paths between the atoms of a molecule graph (breadth-first search over its bonds).
 */
public class ShortestPath {
    private final int[][] neighbours;

    /**
     * Reads the bonds of the graph; later changes of the graph are not seen.
     * @param graph the molecule graph
     */
    public ShortestPath(MoleculeGraph graph) {
        int n = graph.getAtomCount();
        int[] degree = new int[n];
        int m = graph.getBondCount();
        int[][] ends = new int[m][];
        for (int k = 0; k < m; k++) {
            MolBond b = graph.getBond(k);
            int i = graph.indexOf(b.getAtom1());
            int j = graph.indexOf(b.getAtom2());
            if (i >= 0 && j >= 0) {
                ends[k] = new int[] {i, j};
                degree[i]++;
                degree[j]++;
            }
        }
        neighbours = new int[n][];
        for (int i = 0; i < n; i++) {
            neighbours[i] = new int[degree[i]];
        }
        Arrays.fill(degree, 0);
        for (int[] e : ends) {
            if (e != null) {
                neighbours[e[0]][degree[e[0]]++] = e[1];
                neighbours[e[1]][degree[e[1]]++] = e[0];
            }
        }
    }

    /**
     * Returns a shortest path between two atoms.
     * @param from the first atom index
     * @param to the last atom index
     * @return the atom indexes along the path, both end points included, or absent if the atoms are not connected
     */
    public Optional<int[]> getPath(int from, int to) {
        int n = neighbours.length;
        int[] previous = new int[n];
        Arrays.fill(previous, -1);
        previous[from] = from;
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(from);
        while (!queue.isEmpty() && previous[to] == -1) {
            int a = queue.poll();
            for (int b : neighbours[a]) {
                if (previous[b] == -1) {
                    previous[b] = a;
                    queue.add(b);
                }
            }
        }
        if (previous[to] == -1) {
            return Optional.absent();
        }
        int length = 1;
        for (int a = to; a != from; a = previous[a]) {
            length++;
        }
        int[] path = new int[length];
        for (int a = to, k = length - 1; k >= 0; k--) {
            path[k] = a;
            a = previous[a];
        }
        return Optional.of(path);
    }
}
