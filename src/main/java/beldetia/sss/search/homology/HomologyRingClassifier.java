package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyPropertyStructureClassifier;
import beldetia.sss.search.HomologySGSearch;

/**
 * Classifies the smallest rings of the matched side of a homology search
 * (the side without the homology group): element content, aromaticity and fusion.
 */
public class HomologyRingClassifier implements HomologyPropertyStructureClassifier {

    private final int[][] rings;
    private final int[][] atnos;
    private final boolean[] aromatic;
    private final boolean[] fused;
    private final boolean[] hetero;

    /**
     * Classifies the rings.
     *
     * @param rings the rings as atom index lists of the matched side, in ring order
     * @param searcher the search holding the matched side
     */
    public HomologyRingClassifier(int[][] rings, HomologySGSearch searcher) {
        this.rings = rings;
        atnos = new int[rings.length][];
        aromatic = new boolean[rings.length];
        fused = new boolean[rings.length];
        for (int r = 0; r < rings.length; r++) {
            int[] ring = rings[r];
            atnos[r] = new int[ring.length];
            aromatic[r] = true;
            for (int i = 0; i < ring.length; i++) {
                atnos[r][i] = searcher.getAtomTypeMatched(ring[i], true);
                if (searcher.getBTypeBetweenAtomsMatched(ring[i], ring[(i + 1) % ring.length]) != 4) {
                    aromatic[r] = false;
                }
            }
        }
        hetero = new boolean[rings.length];
        for (int r = 0; r < rings.length; r++) {
            hetero[r] = !getCarboHydro(r);
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int r = 0; r < rings.length; r++) {
                for (int s = r + 1; s < rings.length; s++) {
                    if (commonAtomCount(rings[r], rings[s]) >= 2) {
                        fused[r] = true;
                        fused[s] = true;
                        changed |= hetero[r] != hetero[s];
                        hetero[r] |= hetero[s];
                        hetero[s] = hetero[r];
                    }
                }
            }
        }
    }

    private static int commonAtomCount(int[] a, int[] b) {
        int count = 0;
        for (int x : a) {
            for (int y : b) {
                if (x == y) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * @param ring ring index
     * @return true if the ring shares a bond with another ring
     */
    public boolean getFused(int ring) {
        return fused[ring];
    }

    /**
     * @param ring ring index
     * @param atno atomic number
     * @return the number of ring atoms with the atomic number
     */
    public int getAtomNumber(int ring, int atno) {
        int count = 0;
        for (int a : atnos[ring]) {
            if (a == atno) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param ring ring index
     * @return true if every ring bond is aromatic
     */
    public boolean getAromatic(int ring) {
        return aromatic[ring];
    }

    /**
     * @param ring ring index
     * @return true if every ring atom is carbon
     */
    public boolean getCarboHydro(int ring) {
        return getAtomNumber(ring, 6) == rings[ring].length;
    }

    /**
     * @param ring ring index
     * @return true if the ring or its fused ring system has an atom other than carbon
     */
    public boolean getHetero(int ring) {
        return hetero[ring];
    }

    /**
     * @param ring ring index
     * @return true if the ring is aromatic and has an atom other than carbon
     */
    public boolean getHeteroAromatic(int ring) {
        return getAromatic(ring) && getHetero(ring);
    }

    /**
     * @param ring ring index
     * @return true if the ring is not aromatic
     */
    public boolean getAliphatic(int ring) {
        return !getAromatic(ring);
    }
}
