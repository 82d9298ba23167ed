package beldetia.sss.search.ratom;

import beldetia.common.util.IntVector;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Class for R-group specific checks and operations within a group hit.
 * <p>
 * For the undefined R-atom search it also rewrites the query: {@link #modify(Molecule, int[])}
 * removes the undefined R-atoms (atomic number 134), the modified query is searched, and
 * {@link #extendHitToGroups(HeavyMatchFirstSorter, SearchHit)} turns each hit of the modified
 * query into group hits of the original query, each R-atom matching a substituent of the target
 * (or a hydrogen, or nothing, as the undefined R-atom option allows).
 */
public class GroupHitHandler {
    private static final Logger logger = Logger.getLogger(GroupHitHandler.class.getName());

    private MolSearchOptions searchOptions = new MolSearchOptions(2);
    /** Set by {@link #setSearchOptions(SearchOptions, boolean)}. */
    private boolean bridgingRAllowed = searchOptions.isBridgingRAllowed();
    /** Set by {@link #setSearchOptions(SearchOptions, boolean)}. */
    private boolean rLigandEqualityCheck = searchOptions.getRLigandEqualityCheck();
    private boolean exactSearchType = (searchOptions.getSearchType() == 4);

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

    /** Set by {@link #setKeepGroupOrder(boolean)}. */
    private boolean keepGroupOrder = false;
    /** The query given to {@link #modify(Molecule, int[])}. */
    private Molecule origQuery = null;
    /** For each atom of the modified query the index of the atom in {@link #origQuery}, ascending. */
    private int[] modifiedToOrig = null;


    public void setSearchOptions(SearchOptions searchOptions, boolean exactSearchType) {
        searchOptions.clonecopy(this.searchOptions);
        this.bridgingRAllowed = this.searchOptions.isBridgingRAllowed();
        this.rLigandEqualityCheck = this.searchOptions.getRLigandEqualityCheck();
        this.exactSearchType = exactSearchType;
    }

    /**
     * Sets whether the atoms of a group keep the order they were collected in
     * (the atom bonded to the scaffold first, then outwards); otherwise they are reordered by
     * {@link #reorderGroups(int[][])}.
     *
     * @param keepGroupOrder true to keep the collected order
     */
    public void setKeepGroupOrder(boolean keepGroupOrder) {
        this.keepGroupOrder = keepGroupOrder;
    }

    /**
     * Returns the query without its undefined R-atoms (those of no R-group defined in it) to be
     * searched instead of <code>query</code>, and remembers <code>query</code> as the query of the
     * group checks.
     *
     * @param query the original query
     * @param excludedQueryAtoms excluded atoms of the original query
     * @return the query without its undefined R-atoms
     */
    public Molecule modify(Molecule query, int[] excludedQueryAtoms) {
        origQuery = query;
        setQuery(query, excludedQueryAtoms);
        Molecule modified = query.cloneMolecule();
        RgMolecule rgMol = query instanceof RgMolecule ? (RgMolecule) query : null;
        MolAtom[] atoms = modified.getAtomArray();
        IntVector map = new IntVector();
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i].getAtno() == 134 && (rgMol == null || rgMol.findRgroupIndex(atoms[i].getRgroup()) < 0)) {
                modified.removeAtom(atoms[i]);
            } else {
                map.add(i);
            }
        }
        modifiedToOrig = map.toArray();
        return modified;
    }

    /**
     * Converts excluded atoms of the original query to excluded atoms of the query returned by
     * the last {@link #modify(Molecule, int[])}.
     *
     * @param excludedQueryAtoms excluded atoms of the original query
     * @return the excluded atoms of the modified query
     */
    public int[] modify(int[] excludedQueryAtoms) {
        IntVector v = new IntVector();
        for (int index : excludedQueryAtoms) {
            int m = Arrays.binarySearch(modifiedToOrig, index);
            if (m >= 0) {
                v.add(m);
            }
        }
        return v.toArray();
    }

    /**
     * @return the query given to the last {@link #modify(Molecule, int[])}
     */
    public Molecule getOrigQuery() {
        return origQuery;
    }

    /**
     * Extends a hit of the modified query to group hits of the original query and pushes the
     * valid ones to <code>sorter</code>. Each R-atom matches a substituent of the target atom
     * matched by its neighbour: a connected part of the target outside the hit. With undefined
     * R-atom option 3 or 4 it may match a hydrogen of that atom (an implicit one is written as the
     * negated atom index, <code>Integer.MIN_VALUE</code> for atom 0), with option 4 also nothing.
     * A substituent bonded to the hit elsewhere too is taken only if bridging R is allowed.
     *
     * @param sorter receives the group hits
     * @param hit a hit of the modified query
     * @throws SearchException if a group check fails
     */
    public void extendHitToGroups(HeavyMatchFirstSorter sorter, SearchHit hit) throws SearchException {
        final int[][] innerHit = hit.getGroupHit();
        final int atomCount = origQuery.getAtomCount();
        final int targetCount = target.getAtomCount();
        final int option = searchOptions.getUndefinedRAtom();
        int[][] groupHit = new int[atomCount][];
        boolean[] blocked = new boolean[targetCount];
        for (int i = 0; i < innerHit.length; i++) {
            groupHit[modifiedToOrig[i]] = innerHit[i];
            for (int t : innerHit[i]) {
                if (t >= 0) {
                    blocked[t] = true;
                }
            }
        }
        boolean[] inHit = blocked.clone();
        if (excludedTargetAtoms != null) {
            for (int t : excludedTargetAtoms) {
                if (t >= 0 && t < targetCount) {
                    blocked[t] = true;
                }
            }
        }
        int[] component = new int[targetCount];
        Arrays.fill(component, -1);
        List<int[]> components = new ArrayList<int[]>();
        IntVector rAtoms = new IntVector();
        List<List<int[]>> candidates = new ArrayList<List<int[]>>();
        for (int qi = 0; qi < atomCount; qi++) {
            if (groupHit[qi] != null) {
                continue;
            }
            MolAtom qatom = origQuery.getAtom(qi);
            if (qatom.getAtno() != 134 || ligandHandler.isExcludedQueryAtom(qi)) {
                groupHit[qi] = new int[0];
                continue;
            }
            IntVector anchors = new IntVector();
            for (int j = 0; j < qatom.getBondCount(); j++) {
                int[] lh = groupHit[origQuery.indexOf(qatom.getLigand(j))];
                if (lh != null && lh.length > 0 && lh[0] >= 0) {
                    anchors.add(lh[0]);
                }
            }
            List<int[]> rCandidates = new ArrayList<int[]>();
            if (anchors.size() > 0) {
                int anchor = anchors.get(0);
                MolAtom tatom = target.getAtom(anchor);
                for (int k = 0; k < tatom.getBondCount(); k++) {
                    int n = target.indexOf(tatom.getLigand(k));
                    if (blocked[n]) {
                        continue;
                    }
                    if (component[n] == -1) {
                        collectComponent(n, blocked, component, components);
                    }
                    int[] comp = components.get(component[n]);
                    if (comp[0] != n) {
                        continue; // reached from another neighbour of the anchor
                    }
                    if (isHGroup(comp) && option != 3 && option != 4) {
                        continue;
                    }
                    if (anchors.size() == 1 ? bridgingRAllowed || !isBridging(comp, anchor, inHit)
                            : bondedToAll(comp, anchors)) {
                        rCandidates.add(comp);
                    }
                }
                if ((option == 3 || option == 4) && anchors.size() == 1 && tatom.getImplicitHcount() > 0) {
                    rCandidates.add(new int[] {anchor == 0 ? Integer.MIN_VALUE : -anchor});
                }
            }
            if (option == 4) {
                rCandidates.add(new int[0]);
            }
            rAtoms.add(qi);
            candidates.add(rCandidates);
        }
        extend(sorter, groupHit, rAtoms.toArray(), candidates, components, 0, new int[targetCount],
                new boolean[components.size()]);
    }

    /**
     * Collects the connected part of the target containing <code>start</code> that avoids the
     * blocked atoms, in breadth-first order from <code>start</code>.
     */
    private void collectComponent(int start, boolean[] blocked, int[] component, List<int[]> components) {
        final int id = components.size();
        IntVector atoms = new IntVector();
        atoms.add(start);
        component[start] = id;
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom atom = target.getAtom(atoms.get(i));
            for (int k = 0; k < atom.getBondCount(); k++) {
                int n = target.indexOf(atom.getLigand(k));
                if (!blocked[n] && component[n] == -1) {
                    component[n] = id;
                    atoms.add(n);
                }
            }
        }
        components.add(atoms.toArray());
    }

    /**
     * @return true if the part is bonded to the hit otherwise than by one bond to the anchor
     */
    private boolean isBridging(int[] comp, int anchor, boolean[] inHit) {
        int bonds = 0;
        for (int t : comp) {
            MolAtom atom = target.getAtom(t);
            for (int k = 0; k < atom.getBondCount(); k++) {
                int n = target.indexOf(atom.getLigand(k));
                if (inHit[n]) {
                    if (n != anchor) {
                        return true;
                    }
                    bonds++;
                }
            }
        }
        return bonds > 1;
    }

    /**
     * @return true if the part is bonded to each of the anchors
     */
    private boolean bondedToAll(int[] comp, IntVector anchors) {
        for (int a = 0; a < anchors.size(); a++) {
            MolAtom anchor = target.getAtom(anchors.get(a));
            boolean bonded = false;
            for (int t : comp) {
                if (target.getAtom(t).isBoundTo(anchor)) {
                    bonded = true;
                    break;
                }
            }
            if (!bonded) {
                return false;
            }
        }
        return true;
    }

    private boolean isHGroup(int[] comp) {
        for (int t : comp) {
            if (!isH(target.getAtom(t))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses a candidate for each R-atom from <code>r</code> on; pushes the valid group hits.
     */
    private void extend(HeavyMatchFirstSorter sorter, int[][] groupHit, int[] rAtoms, List<List<int[]>> candidates,
            List<int[]> components, int r, int[] usedH, boolean[] usedComponents) throws SearchException {
        if (r == rAtoms.length) {
            int[][] copy = new int[groupHit.length][];
            for (int i = 0; i < groupHit.length; i++) {
                copy[i] = groupHit[i].clone();
            }
            if (isValidGroupHit(copy, false)) {
                if (!keepGroupOrder) {
                    reorderGroups(copy);
                }
                sorter.push(copy);
            }
            return;
        }
        for (int[] candidate : candidates.get(r)) {
            int h = -1;
            int c = -1;
            if (candidate.length == 1 && candidate[0] < 0) {
                h = candidate[0] == Integer.MIN_VALUE ? 0 : -candidate[0];
                if (usedH[h] >= target.getAtom(h).getImplicitHcount()) {
                    continue;
                }
                usedH[h]++;
            } else if (candidate.length > 0) {
                c = components.indexOf(candidate);
                if (usedComponents[c] && !bridgingRAllowed) {
                    continue;
                }
            }
            boolean wasUsed = c >= 0 && usedComponents[c];
            if (c >= 0) {
                usedComponents[c] = true;
            }
            groupHit[rAtoms[r]] = candidate;
            extend(sorter, groupHit, rAtoms, candidates, components, r + 1, usedH, usedComponents);
            if (c >= 0) {
                usedComponents[c] = wasUsed;
            }
            if (h >= 0) {
                usedH[h]--;
            }
        }
    }

    public void setQuery(Molecule query, int[] excludedQueryAtoms) {
        this.query = query;
        rGroupFirstAtoms = null;
        rGroupsComputed = false;
        ligandHandler.setQuery(query);
        ligandHandler.setExcludedQueryAtoms(excludedQueryAtoms);
    }

    public void setTarget(Molecule target, int[] excludedTargetAtoms) {
        this.target = target;
        this.excludedTargetAtoms = excludedTargetAtoms;
        targetSet = false;
        ligandHandler.setTarget(target);
    }

    /**
     * Computes the {@link #rGroupFirstAtoms} array using the {@link #query}.
     */
    private void computeRGroupFirstAtoms() {
        int[] rGroupFirstAtoms = null;
        final int atomCount = query.getAtomCount();
        for (int qidx = 0; qidx < atomCount; qidx++) {
            MolAtom qatom = query.getAtom(qidx);
            if (qatom.getAtno() == 134) {
                final int rgroup = qatom.getRgroup();
                if (rGroupFirstAtoms == null) { // first R
                    rGroupFirstAtoms = new int[atomCount];
                    Arrays.fill(rGroupFirstAtoms, -1);
                    rGroupFirstAtoms[qidx] = qidx;
                } else {
                    rGroupFirstAtoms[qidx] = qidx; // in case this is an indivual R grp
                    if (rgroup > 0) {
                        for (int i = 0; i < qidx; i++) {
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
        if (!useRLChecks && !exactSearchType &&
                (!rLigandEqualityCheck || (rGroupsComputed && rGroupFirstAtoms == null)))
            return true;

        if (!ligandHandler.convertToLigands(groupHit, exactSearchType)) {
            logger.fine("convertToLigands() failed");
            return false;
        }
        if (rLigandEqualityCheck && !checkRLigandEquality2()) {
            logger.fine("checkRLigandEquality() failed");
            return false;
        }
        if (useRLChecks && !checkHitWithRLigands(groupHit))
            return false;
        return true;
    }

    private boolean checkRLigandEquality2() throws SearchException {
        if (!rGroupsComputed) {
            computeRGroupFirstAtoms();
        }
        if (rGroupFirstAtoms == null) { // has no bonded r-atoms
            return true;
        }

        final Molecule[] queryToRLigand = ligandHandler.getQueryToRLigand();
        final boolean[] done = new boolean[rGroupFirstAtoms.length];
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
                if (ligand_k == ligand_f || ligand_k.isEmpty() && ligand_f.isEmpty()) {
                    continue;
                }
                if (fragmentSearcher == null) {
                    searchOptions.setSearchType(5);
                    fragmentSearcher = SimpleSearcherFactory.createSearcherWithoutAromatization(searchOptions);
                }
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
        if (hitSearcher == null) {
            searchOptions.setSearchType(7);
            hitSearcher = SimpleSearcherFactory.createSearcherWithoutAromatization(searchOptions);
        }
        if (!targetSet) {
            hitSearcher.setTarget(target, excludedTargetAtoms);
            targetSet = true;
        }
        Molecule queryWithoutRGroups = query.cloneMolecule();
        final MolAtom[] queryAtoms = queryWithoutRGroups.getAtomArray();
        ArrayList<MolAtom> ligandAtoms = new ArrayList<MolAtom>(); // helping vector
        Molecule[] queryToRLigand = ligandHandler.getQueryToRLigand();

        for (int i = 0; i < queryToRLigand.length; i++) {
            if (queryToRLigand[i] == null)
                continue;
            if (bridgingRAllowed && indexOf(queryToRLigand, queryToRLigand[i]) < i) {
                // the same ligand was already inserted for a lower index
                continue;
            }
            final Molecule ligand = queryToRLigand[i].cloneMolecule();

            // collect the attachment atoms of the current ligand
            LigandHandler.getAttachmentAtoms(ligandAtoms, ligand);
            queryWithoutRGroups.fuse(ligand, false);
            for (MolAtom ligandAtom : ligandAtoms) {
                final MolAtom rAtomOfQuery = queryAtoms[LigandHandler.getAttachQueryIndex(ligandAtom)];
                assert ligandAtom.getBondCount() == 1;

                final MolBond bond = queryAtoms[i].getBondTo(rAtomOfQuery).cloneBond(
                        ligandAtom.getBond(0).getOtherAtom(ligandAtom), rAtomOfQuery);
                queryWithoutRGroups.removeAtom(ligandAtom);
                queryWithoutRGroups.add(bond);
            }
            LigandHandler.clearAttachQueryIndexes(queryToRLigand[i]);

            queryWithoutRGroups.removeAtom(queryAtoms[i]); // r-atom
        }
        hitSearcher.setQuery(queryWithoutRGroups);

        for (int i = 0; i < queryAtoms.length; i++) {
            MolAtom atom = queryAtoms[i];
            if (atom.getAtno() == 134 || ligandHandler.isExcludedQueryAtom(i)) {
                continue;
            }
            int index = queryWithoutRGroups.indexOf(atom);
            assert index != -1;
            assert groupHit[i].length == 1;
            hitSearcher.addMatch(index, groupHit[i][0]);
        }

        return hitSearcher.findNextHit() != null;
    }

    public void reorderGroups(int[][] groupHit) {
        for (int i = 0; i < groupHit.length; i++) {
            if (groupHit[i].length > 1) {
                Arrays.sort(groupHit[i]);
            }
        }
        ligandHandler.reorderGroups(target, groupHit);
    }
    
    /**
     * @param atom an atom
     * @return true if the atom is a hydrogen
     */
    public static boolean isH(MolAtom atom) {
        return atom.getAtno() == 1;
    }

    private static int indexOf(Molecule[] mols, Molecule mol) {
        for (int i = 0; i < mols.length; i++) {
            if (mols[i] == mol) {
                return i;
            }
        }
        return -1;
    }
}
