/* Working replacement for the toolkit's atom index maps of a transformation (com.beldetia.search.transformation.AtomIndexMapper),
   written from its callers in beldetia SSS. */
package com.beldetia.search.transformation;

/**
 * The atom index maps between a molecule before (old) and after (new) a transformation.
 */
public class AtomIndexMapper {

    /**
     * One direction of the mapping: {@code getMap()[i]} is the index on the other side of atom i (-1 if none).
     */
    public static class IndexMap {
        private final int[] map;

        /**
         * @param map the index array
         */
        private IndexMap(int[] map) {
            this.map = map;
        }

        /**
         * @return the index array
         */
        public int[] getMap() {
            return map;
        }
    }

    private final IndexMap oldToNew;
    private final IndexMap newToOld;

    /**
     * @param oldToNew new index of each old atom
     * @param newToOld old index of each new atom
     */
    private AtomIndexMapper(int[] oldToNew, int[] newToOld) {
        this.oldToNew = new IndexMap(oldToNew);
        this.newToOld = new IndexMap(newToOld);
    }

    /**
     * Creates the identity mapping of a transformation that keeps the atoms and their order.
     * @param atomCount the number of atoms
     * @return the identity mapper
     */
    public static AtomIndexMapper identity(int atomCount) {
        int[] id = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            id[i] = i;
        }
        return new AtomIndexMapper(id, id.clone());
    }

    /**
     * @return the map from old to new atom indexes
     */
    public IndexMap getOldToNew() {
        return oldToNew;
    }

    /**
     * @return the map from new to old atom indexes
     */
    public IndexMap getNewToOld() {
        return newToOld;
    }
}
