package beldetia.sss.search;

/**
 * Read-only interface to access reordered search data.
 *
 */
public interface ReadOnlySearchData {

    /**
     * Returns the number of atoms in the molecule.
     * 
     * @return atom count
     */
    int getAtomCount();
    
    /**
     * Returns the atomic number on the specified atom.
     * 
     *  @param idx atom index
     *  @return atomic number
     */
    int getAtno(int idx);
    
    /**
     * Returns the mass number on the specified atom.
     * 
     *  @param idx atom index
     *  @return mass number
     */
    int getMassno(int idx);
}
