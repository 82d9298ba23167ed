package beldetia.sss.search.ratom;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Class for R-group specific checks and operations within a group hit.
 */
public class GroupHitHandler {
    private static final Logger logger = Logger.getLogger(GroupHitHandler.class.getName());

    /**
     * Default options until setSearchOptions is called; the three fields below are read from this
     * object at construction.
     */
    private MolSearchOptions searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
    /** Set by {@link #setSearchOptions(SearchOptions, boolean)}. */
    private boolean bridgingRAllowed = searchOptions.isBridgingRAllowed();
    /** Set by {@link #setSearchOptions(SearchOptions, boolean)}. */
    private boolean rLigandEqualityCheck = searchOptions.getRLigandEqualityCheck();
    private boolean exactSearchType = (searchOptions.getSearchType() == SearchConstants.FULL);

    private SimpleSearcher hitSearcher = null;
    private SimpleSearcher fragmentSearcher = null;

    private Molecule query = null;
    private Molecule target = null;
    
    private int[] excludedTargetAtoms = null;
    /**
     * For each query R-atom the index of the first query R-atom with the same R-group number,
     * -1 for other atoms. Stays null if the query has no R-atoms sharing an R-group number.
     */
    private int[] rGroupFirstAtoms = null;
    /** true if the computation of the {@link #rGroupFirstAtoms} field was done. */
    private boolean rGroupsComputed = false;
    /**
     * true, when the target has been set for the {@link #hitSearcher} searcher.
     */
    private boolean targetSet = false;

    private LigandHandler ligandHandler = new LigandHandler();


    public void setSearchOptions(SearchOptions searchOptions, boolean exactSearchType) {
        // Values are read back from this handler's own options object, whose search type the
        // lazily created searchers later change. Searchers that already exist are not recreated
        // here.
        searchOptions.clonecopy(this.searchOptions);
        this.bridgingRAllowed = this.searchOptions.isBridgingRAllowed();
        this.rLigandEqualityCheck = this.searchOptions.getRLigandEqualityCheck();
        // Taken from the argument, not from the options' search type.
        this.exactSearchType = exactSearchType;
    }

    public void setQuery(Molecule query, int[] excludedQueryAtoms) {
        this.query = query;
        // Drops the cached R-group table so it is rebuilt for the new query on the next equality
        // check.
        rGroupFirstAtoms = null;
        rGroupsComputed = false;
        ligandHandler.setQuery(query);
        ligandHandler.setExcludedQueryAtoms(excludedQueryAtoms);
    }

    public void setTarget(Molecule target, int[] excludedTargetAtoms) {
        this.target = target;
        this.excludedTargetAtoms = excludedTargetAtoms;
        // The hit searcher gets the new target lazily, on the next checkHitWithRLigands call.
        targetSet = false;
        ligandHandler.setTarget(target);
    }

    /**
     * Computes the {@link #rGroupFirstAtoms} array using the {@link #query}.
     */
    private void computeRGroupFirstAtoms() {
        // Local until a second R-atom with the same positive R-group number is found, so the field
        // stays null when all R-groups are distinct.
        int[] rGroupFirstAtoms = null;
        final int atomCount = query.getAtomCount();
        for (int qidx = 0; qidx < atomCount; qidx++) {
            MolAtom qatom = query.getAtom(qidx);
            if (qatom.getAtno() == MolAtom.RGROUP) {
                final int rgroup = qatom.getRgroup();
                if (rGroupFirstAtoms == null) { // first R
                    rGroupFirstAtoms = new int[atomCount];
                    Arrays.fill(rGroupFirstAtoms, -1);
                    rGroupFirstAtoms[qidx] = qidx;
                } else {
                    // Each R-atom starts as its own first atom and is relinked below if an earlier
                    // first atom shares its number.
                    rGroupFirstAtoms[qidx] = qidx; // in case this is an indivual R grp
                    // R-group numbers of 0 or below are never linked to other atoms.
                    if (rgroup > 0) {
                        for (int i = 0; i < qidx; i++) {
                            // Only atoms that are their own first are compared, so every entry
                            // points straight at its group's first atom. Example: R1 at 2, R2 at
                            // 5, R1 at 7 gives 2 at 2, 5 at 5, 2 at 7 and -1 elsewhere.
                            if (rGroupFirstAtoms[i] == i && query.getAtom(i).getRgroup() == rgroup) {
                                rGroupFirstAtoms[qidx] = i;
                                this.rGroupFirstAtoms = rGroupFirstAtoms;
                                break;
                            }
                        }
                    }
                }
            }
        }
        this.rGroupsComputed = true;
    }

    /**
     * Checks whether a hit can be valid on group level.<br>
     * If needed, the hit is converted to ligands, the equality of ligands of R-atoms with the
     * same R-group number is checked and, if <code>useRLChecks</code> is set, the query with the
     * ligands inserted is searched in the target. The {@link #hitSearcher} and the
     * {@link #fragmentSearcher} are created on first use and change the search type of
     * {@link #searchOptions}.
     *
     * @param groupHit the current group hit.
     * @param useRLChecks whether the query with the ligands inserted has to be searched.
     * @return true, if the hit is valid at group level.
     * @throws beldetia.sss.search.SearchException if a search fails
     */
    public boolean isValidGroupHit(int[][] groupHit, boolean useRLChecks) throws SearchException {
        // Shortcut with no ligand conversion. rGroupsComputed becomes true only after the first
        // equality check, so with that check enabled the first hit is always converted.
        if (!useRLChecks && !exactSearchType &&
                (!rLigandEqualityCheck || (rGroupsComputed && rGroupFirstAtoms == null)))
            return true;

        // In an exact search a fragment that is neither a ligand nor attached to the scaffold
        // rejects the hit.
        if (!ligandHandler.convertToLigands(groupHit, exactSearchType)) {
            logger.fine("convertToLigands() failed");
            return false;
        }
        if (rLigandEqualityCheck && !checkRLigandEquality()) {
            logger.fine("checkRLigandEquality() failed");
            return false;
        }
        if (useRLChecks && !checkHitWithRLigands(groupHit))
            return false;
        return true;
    }

    private boolean checkRLigandEquality() throws SearchException {
        if (!rGroupsComputed) {
            computeRGroupFirstAtoms();
        }
        if (rGroupFirstAtoms == null) { // has no bonded r-atoms
            return true;
        }

        final Molecule[] queryToRLigand = ligandHandler.getQueryToRLigand();
        final boolean[] done = new boolean[rGroupFirstAtoms.length];
        // Scans from the highest index, so each group is handled at its last member and the inner
        // loop covers all its members at once.
        for (int qindex = rGroupFirstAtoms.length-1; qindex >= 0; qindex--) {
            final int firstIndex = rGroupFirstAtoms[qindex];
            if (firstIndex == -1) { // not an r-atom
                continue;
            }
            if (firstIndex == qindex || done[firstIndex]) { // already checked
                continue;
            }
            assert firstIndex < qindex;
            assert rGroupFirstAtoms[firstIndex] == firstIndex;
            final Molecule ligand_f = queryToRLigand[firstIndex];
            for (int i = qindex; i > firstIndex; i--) {
                if (rGroupFirstAtoms[i] != firstIndex) {
                    continue;
                }
                Molecule ligand_k = queryToRLigand[i];
                // The same fragment object (shared by several R-atoms) or two empty ligands count
                // as equal without a search.
                if (ligand_k == ligand_f || ligand_k.isEmpty() && ligand_f.isEmpty()) {
                    continue;
                }
                // Changes the shared options to DUPLICATE before creating the searcher; the hit
                // searcher sets its own type when it is created.
                if (fragmentSearcher == null) {
                    searchOptions.setSearchType(SearchConstants.DUPLICATE);
                    fragmentSearcher = SimpleSearcherFactory.createSearcherWithoutAromatization(searchOptions);
                }
                // The group's first ligand is set as target once, and every other member is
                // searched against it.
                if (!done[firstIndex]) {
                    fragmentSearcher.setTarget(ligand_f);
                    done[firstIndex] = true;
                }
                fragmentSearcher.setQuery(ligand_k);
                boolean success = fragmentSearcher.findNextHit() != null;
                if (!success) {
                    return false;
                }
            }
            done[firstIndex] = true;
        }
        return true;
    }

    /**
     * Checks whether the query, with its R-atoms replaced by the matched ligands,
     * still matches the target at the positions of the group hit.
     */
    private boolean checkHitWithRLigands(int[][] groupHit) throws SearchException {
        // Created once with FULL_FRAGMENT and reused for later hits.
        if (hitSearcher == null) {
            searchOptions.setSearchType(SearchConstants.FULL_FRAGMENT);
            hitSearcher = SimpleSearcherFactory.createSearcherWithoutAromatization(searchOptions);
        }
        if (!targetSet) {
            hitSearcher.setTarget(target, excludedTargetAtoms);
            targetSet = true;
        }
        // Edits a clone so the query stays intact. queryAtoms keeps the clone's original order, so
        // index i still matches groupHit even after atoms are removed.
        Molecule queryWithoutRGroups = query.cloneMolecule();
        final MolAtom[] queryAtoms = queryWithoutRGroups.getAtomArray();
        ArrayList<MolAtom> ligandAtoms = new ArrayList<MolAtom>(); // helping vector
        Molecule[] queryToRLigand = ligandHandler.getQueryToRLigand();

        for (int i = 0; i < queryToRLigand.length; i++) {
            if (queryToRLigand[i] == null)
                continue;
            // A fragment shared by several R-atoms is inserted only once, at its lowest query
            // index.
            if (bridgingRAllowed && indexOf(queryToRLigand, queryToRLigand[i]) < i) {
                // the same ligand was already inserted for a lower index
                continue;
            }
            final Molecule ligand = queryToRLigand[i].cloneMolecule();

            // collect the attachment atoms of the current ligand
            LigandHandler.getAttachmentAtoms(ligandAtoms, ligand);
            queryWithoutRGroups.fuse(ligand, false);
            for (MolAtom ligandAtom : ligandAtoms) {
                // The attachment atom stores the query index of the non-R neighbour the R-atom was
                // bonded to.
                final MolAtom rAtomOfQuery = queryAtoms[LigandHandler.getAttachQueryIndex(ligandAtom)];
                assert ligandAtom.getBondCount() == 1;

                // Copies the query bond between the R-atom and that neighbour, but joins the
                // neighbour to the ligand atom behind the attachment placeholder. The placeholder
                // is then dropped.
                final MolBond bond = queryAtoms[i].getBondTo(rAtomOfQuery).cloneBond(
                        ligandAtom.getBond(0).getOtherAtom(ligandAtom), rAtomOfQuery);
                queryWithoutRGroups.removeAtom(ligandAtom);
                queryWithoutRGroups.add(bond);
            }
            LigandHandler.clearAttachQueryIndexes(queryToRLigand[i]);

            queryWithoutRGroups.removeAtom(queryAtoms[i]); // r-atom
        }
        hitSearcher.setQuery(queryWithoutRGroups);

        // Fixes every mapped non-R atom to its target atom, so only this placement of the hit is
        // tested.
        for (int i = 0; i < queryAtoms.length; i++) {
            MolAtom atom = queryAtoms[i];
            if (atom.getAtno() == MolAtom.RGROUP || ligandHandler.isExcludedQueryAtom(i) || groupHit[i].length == 0) {
                continue;
            }
            // Looked up again because removals shift indexes in the modified query.
            int index = queryWithoutRGroups.indexOf(atom);
            assert index != -1;
            assert groupHit[i].length == 1;
            hitSearcher.addMatch(index, groupHit[i][0]);
        }

        return hitSearcher.findNextHit() != null;
    }

    public void reorderGroups(int[][] groupHit) {
        // Groups must be sorted ascending; promoteLigand relies on binary search.
        for (int i = 0; i < groupHit.length; i++) {
            if (groupHit[i].length > 1) {
                Arrays.sort(groupHit[i]);
            }
        }
        ligandHandler.reorderGroups(target, groupHit);
    }
    
    /**
     * Compares by identity, not equals.
     */
    private static int indexOf(Molecule[] mols, Molecule mol) {
        for (int i = 0; i < mols.length; i++) {
            if (mols[i] == mol) {
                return i;
            }
        }
        return -1;
    }
}
