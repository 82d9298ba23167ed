/* Working replacement for the toolkit's bond table (beldetia.core.util.BondTable), written from its callers in beldetia SSS. */
package beldetia.core.util;

import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Bond index lookup by the indices of the two atoms of a molecule graph, made from the graph as it is when
 * created.
 */
public class BondTable {

    private final int[][] neighbours;
    private final int[][] bondIndexes;

    /**
     * Creates the table of a graph.
     * @param graph the molecule graph
     */
    public BondTable(MoleculeGraph graph) {
        int n = graph.getAtomCount();
        int[] counts = new int[n];
        int bc = graph.getBondCount();
        int[] ends = new int[2 * bc];
        for (int i = 0; i < bc; i++) {
            MolBond b = graph.getBond(i);
            int a1 = graph.indexOf(b.getAtom1());
            int a2 = graph.indexOf(b.getAtom2());
            ends[2 * i] = a1;
            ends[2 * i + 1] = a2;
            if (a1 >= 0 && a2 >= 0) {
                counts[a1]++;
                counts[a2]++;
            }
        }
        neighbours = new int[n][];
        bondIndexes = new int[n][];
        for (int i = 0; i < n; i++) {
            neighbours[i] = new int[counts[i]];
            bondIndexes[i] = new int[counts[i]];
            counts[i] = 0;
        }
        for (int i = 0; i < bc; i++) {
            int a1 = ends[2 * i];
            int a2 = ends[2 * i + 1];
            if (a1 < 0 || a2 < 0) {
                continue;
            }
            neighbours[a1][counts[a1]] = a2;
            bondIndexes[a1][counts[a1]++] = i;
            neighbours[a2][counts[a2]] = a1;
            bondIndexes[a2][counts[a2]++] = i;
        }
    }

    /** @return the number of atoms of the graph */
    public int getAtomCount() {
        return neighbours.length;
    }

    /**
     * @param a first atom index
     * @param b second atom index
     * @return the index of the bond between the two atoms, -1 if none
     */
    public int getBondIndex(int a, int b) {
        if (a < 0 || a >= neighbours.length) {
            return -1;
        }
        int[] nb = neighbours[a];
        for (int i = 0; i < nb.length; i++) {
            if (nb[i] == b) {
                return bondIndexes[a][i];
            }
        }
        return -1;
    }
}
