package beldetia.sss.search.pipeline;

import beldetia.sss.search.PreMatchMatcher;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

import java.util.Hashtable;

/**
 * A single element of the molecule search pipeline. The pipeline is built as follows:
 * <ul>
 *     <li>the super-structure search (using matching during scanning) requires scanning
 *          of the query for the superstructure matching.</li>
 *     <li>substructure, identity and exact search require the logic starting from
 *          the QueryEnumeratorElement through until the QueryPreparationElement.</li>
 * </ul>
 *
 * An ideal element is fully stateless: it holds no state at all. Pipeline elements may alter
 * their input ONLY if their top layer is replaced by the result.
 *
 * @see MolStack
 */
public interface BaseMolSearchPipelineElement {
    /**
     * Called before findNextHit. The element may add layers to the given stack, but it may change
     * its input only by putting the result on top.
     */
    void setQueryMolStack(MolStack queryMol);

    void setTargetMolStack(MolStack molStack);

    /**
     * Returns the next hit, or null when there are no more. Callers loop until null, and reset
     * lets the same inputs be searched again.
     */
    SearchHit findNextHit() throws SearchException;

    /**
     * Returns a molecule that is the substructure (fragment) of the
     * original query so that the atom indexes are identical
     * to the indexes of the unique atom mapping of the
     * matching query structure.<br><br>
     * <b>Successive calls to this method can shrink the
     * structure by dropping more and more atoms from the
     * initial query context.</b>
     */
    Molecule getMatchingQuery();

    Molecule getMatchingTarget();

    /**
     * Returns a Hashtable which contains stereo keys for each
     * atom (e.g "L#0" is atom0's local key) and the key's important flags.
     * (RCONF keys are refering neighbouring atoms thus atom map can be used
     * on mapped atoms. This Hashtable can be used on target molecules after
     * molecule equality testing on generated unique SMILES).
     * @return Hashtable
     * @param atomArray - query atom's mapped target atoms.
     */
    @Deprecated
    Hashtable<String,Boolean> getStereoMatchingDirections(int[] atomArray);

    /**
     * Clears per-search state so findNextHit can start over. Elements forward the call along the
     * chain.
     */
    void reset();

    void setPreMatcher(PreMatchMatcher preMatchMatcher);

    /**
     * Asks the search to end. QueryEnumeratorElement, for example, then moves on to no further
     * enumerated query.
     */
    void stop();
}
