package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyPropertyStructureClassifier;
import beldetia.sss.search.HomologySGSearch;

/**
 * Classifies the ring systems (fused rings together) of the matched side of a homology search
 * (the side without the homology group): element content, aromaticity and fusion.
 */
public class HomologyRingClassifier implements HomologyPropertyStructureClassifier {

    private final int[][] rings;
    private final int[][] atnos;
    private final boolean[] aromatic;
    private final boolean[] fused;

    /**
     * Classifies the ring systems.
     *
     * @param rings the ring systems as atom index lists of the matched side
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
            int bonds = 0;
            for (int i = 0; i < ring.length; i++) {
                atnos[r][i] = searcher.getAtomTypeMatched(ring[i], true);
                for (int j = i + 1; j < ring.length; j++) {
                    int type = searcher.getBTypeBetweenAtomsMatched(ring[i], ring[j]);
                    if (type != -1) {
                        bonds++;
                        aromatic[r] &= type == 4;
                    }
                }
            }
            // more bonds than atoms: more than one ring
            fused[r] = bonds > ring.length;
        }
    }

    /**
     * @param ring ring index
     * @return true if the ring system has more than one ring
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
     * @return true if the ring has an atom other than carbon
     */
    public boolean getHetero(int ring) {
        return !getCarboHydro(ring);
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
