package beldetia.sss.search.ratom;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rewrites the query of the undefined R-atom search: {@link #modify(Molecule, int[])}
 * removes the undefined R-atoms (atomic number 134), the modified query is searched, and
 * {@link #extendHitToGroups(HeavyMatchFirstSorter, SearchHit)} turns each hit of the modified
 * query into group hits of the original query, each R-atom matching a substituent of the target
 * (or a hydrogen, or nothing, as the undefined R-atom option allows). The group hits are checked
 * by a {@link GroupHitHandler}.
 */
public class QueryModifier {

    private GroupHitHandler groupHitHandler = new GroupHitHandler();

    /** Set by {@link #setSearchOptions(MolSearchOptions, boolean)}. */
    private int undefinedRAtom = 0;
    /** Set by {@link #setSearchOptions(MolSearchOptions, boolean)}. */
    private boolean bridgingRAllowed = false;
    /** Full or full fragment search: set by {@link #setSearchOptions(MolSearchOptions, boolean)}. */
    private boolean fullSearchType = false;

    private Molecule target = null;
    private int[] excludedTargetAtoms = null;
    private int[] excludedQueryAtoms = null;

    /** Set by {@link #setKeepGroupOrder(boolean)}. */
    private boolean keepGroupOrder = false;
    /** The query given to {@link #modify(Molecule, int[])}. */
    private Molecule origQuery = null;
    /** For each atom of the modified query the index of the atom in {@link #origQuery}, ascending. */
    private int[] modifiedToOrig = null;

    /**
     * Sets the options of the group extension and of the group checks.
     *
     * @param searchOptions the options of the search, its search type included
     * @param exactSearchType true if the R-atoms together with the hit have to cover the whole target
     */
    public void setSearchOptions(MolSearchOptions searchOptions, boolean exactSearchType) {
        groupHitHandler.setSearchOptions(searchOptions, exactSearchType);
        undefinedRAtom = searchOptions.getUndefinedRAtom();
        bridgingRAllowed = searchOptions.isBridgingRAllowed();
        fullSearchType = exactSearchType || searchOptions.getSearchType() == SearchConstants.FULL_FRAGMENT;
    }

    /**
     * Sets the target whose hits are extended.
     *
     * @param target the target
     * @param excludedTargetAtoms excluded target atoms, or null
     */
    public void setTarget(Molecule target, int[] excludedTargetAtoms) {
        this.target = target;
        this.excludedTargetAtoms = excludedTargetAtoms;
        groupHitHandler.setTarget(target, excludedTargetAtoms);
    }

    /**
     * Sets whether the atoms of a group keep the order they were collected in
     * (the atom bonded to the scaffold first, then outwards); otherwise they are reordered by
     * {@link GroupHitHandler#reorderGroups(int[][])}.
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
        this.excludedQueryAtoms = excludedQueryAtoms;
        groupHitHandler.setQuery(query, excludedQueryAtoms);
        Molecule modified = query.cloneMolecule();
        RgMolecule rgMol = query instanceof RgMolecule ? (RgMolecule) query : null;
        MolAtom[] atoms = modified.getAtomArray();
        IntVector map = new IntVector();
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i].getAtno() == MolAtom.RGROUP && (rgMol == null || rgMol.findRgroupIndex(atoms[i].getRgroup()) < 0)) {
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
     * matched by its neighbour: a connected part of the target outside the hit, bonded to that atom
     * by a bond matching the R-atom's. With undefined R-atom option 3 or 4 it may match a hydrogen
     * of that atom where that bond matches a single bond (an implicit one is written as the negated
     * atom index, <code>Integer.MIN_VALUE</code> for atom 0), with option 4 also nothing.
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
        final int option = undefinedRAtom;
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
            if (qatom.getAtno() != MolAtom.RGROUP || ArrayTools.contains(excludedQueryAtoms, qi)) {
                groupHit[qi] = new int[0];
                continue;
            }
            IntVector anchors = new IntVector();
            int bondType = 0; // the type of the R-atom's bond to the first anchor's query atom
            for (int j = 0; j < qatom.getBondCount(); j++) {
                int[] lh = groupHit[origQuery.indexOf(qatom.getLigand(j))];
                if (lh != null && lh.length > 0 && lh[0] >= 0) {
                    bondType = anchors.size() == 0 ? qatom.getBond(j).getType() : bondType;
                    anchors.add(lh[0]);
                }
            }
            List<int[]> rCandidates = new ArrayList<int[]>();
            if (anchors.size() > 0) {
                int anchor = anchors.get(0);
                MolAtom tatom = target.getAtom(anchor);
                for (int k = 0; k < tatom.getBondCount(); k++) {
                    int n = target.indexOf(tatom.getLigand(k));
                    if (blocked[n] || !SearchUtil.areMatchingBondTypes(bondType, tatom.getBond(k).getType(), false)) {
                        continue;
                    }
                    if (component[n] == -1) {
                        collectComponent(n, blocked, component, components);
                    }
                    int[] comp = components.get(component[n]);
                    if (rCandidates.contains(comp)) {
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
                if ((option == 3 || option == 4) && anchors.size() == 1 && tatom.getImplicitHcount() > 0
                        && SearchUtil.areMatchingBondTypes(bondType, 1, false)) {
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
            if (groupHitHandler.isValidGroupHit(copy, fullSearchType)) {
                if (!keepGroupOrder) {
                    groupHitHandler.reorderGroups(copy);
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

    /**
     * @param atom an atom
     * @return true if the atom is a hydrogen
     */
    public static boolean isH(MolAtom atom) {
        return atom.getAtno() == 1;
    }
}
