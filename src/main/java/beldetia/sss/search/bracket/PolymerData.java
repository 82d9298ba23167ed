/*
 * Holds polymer bookkeeping for one molecule and builds it. initData visits the atoms that belong
 * to an Sgroup and have a neighbour outside it, and records for each Sgroup its border atoms, its
 * head or tail end types and its inner Sgroup chains, checking each Sgroup's validity on the way.
 * It then adds a closing bond for each Sgroup with two border atoms and removes star atoms, plus
 * unmatched end-group atoms when end-group matching is off. Finally it builds old-to-new index
 * maps. Sgroup validity, loop flags and ring-neighbour data are computed on demand and cached
 * until reset clears them.
 */
package beldetia.sss.search.bracket;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.BondClassifier;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.BracketComparator;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

/**
 * This internal helper class holds information in a molecule
 * regarding polymers and is able to initialize these information.
 * Also provides the logic, whether an Sgroup is valid.
 */
class PolymerData {

    //input data
    /** The molecule as given, before {@link PolymerMatcher#transform(boolean)}. */
    Molecule origMolecule = null;

    /** The molecule searched: the given one or its transformed copy. */
    Molecule molecule = null;

    /** Dirty flag of the data, cleared by {@link #reset()}. */
    boolean dirty = false;

    PolymerizationUtil polymerUtil = null;

    /** indexes of the target atoms kept by {@link #initData()} */
    int[] keptAtoms = null;

    /** atomIndexMap[i] = new index of target atom i, or -1 if it was removed */
    int[] atomIndexMap = null;

    /** innerNeighbours[i] = Sgroup indexes of border atom i up to the first Sgroup of its external neighbour */
    int[][] innerNeighbours = null;

    /**
     * Border atom indexes for each Sgroup.
     */
    IntVector[] sgroupAtoms = null;

    /**
     * After each {@link #initData()} initialization, we calculate for each border atom of an Sgroup
     * whether its crossing bond is a head crossing bond [0] or not [1].
     */
    IntVector[] sgroupEndTypes = null;

    /**
     * Initialization happens in {@link #initData()}.
     * The Sgroup indexes of each atom.
     */
    int[][] atomSgroupData = null;

    boolean[] validSgroups = null;
    /**
     * Validity of each Sgroup: -1 if not yet checked, 0 if invalid, 1 if valid.
     * Invalid types of Sgroup shall be skipped everywhere.
     */
    private int[] sgroupValidity = null;

    /**
     * Set for an Sgroup if two of its outer crossing atoms are the same
     * or bonded to each other.
     */
    boolean[] sgroupLoopFlags = null;

    /**
     * ringNeighbours[i] holds the indexes of the atoms joined to ring atom i by a ring bond; it is
     * filled only for ring atoms of Sgroups passed to collectRingNeighbours, and other entries
     * stay null.
     */
    int[][] ringNeighbours;
    /**
     * Ring classification of the molecule, computed on the first collectRingNeighbours call and
     * dropped by reset.
     */
    private BondClassifier bondClassifier;

    /**
     * Must be set before initData or checkSgroupValid is called; end-group matching and search
     * type decide validity and whether end groups are removed.
     */
    SearchOptions searchOptions;

    /**
     * Performs no null check, so the validity array must already exist; checkSgroupValid creates
     * it on its first call.
     */
    void setSgroupValidity(int i, int validity) {
        sgroupValidity[i] = validity;
    }

    /**
     * An Sgroup is valid only if it is a RepeatingUnitSgroup with exactly 2 or 4 crossing bonds
     * and connectivity 2, and no two of its outer atoms are identical or bonded. When end-group
     * matching is on in a DUPLICATE search, every crossing bond must also touch a star atom. The
     * result is stored as 1 or 0 and returned. Example: a unit whose two crossing bonds lead to
     * the same outer atom gets its loop flag set and validity 0.
     */
    boolean checkSgroupValid(int sgidx) {
        if (sgroupValidity == null) {
            // Both arrays are sized by the current Sgroup count and created on first use; -1 marks
            // an Sgroup not yet checked.
            sgroupValidity = ArrayTools.createArray(molecule.getSgroupCount(), -1);
            sgroupLoopFlags = ArrayTools.createArray(molecule.getSgroupCount(), false);
        }
        Sgroup s = molecule.getSgroup(sgidx);
        if (s instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rep = (RepeatingUnitSgroup) s;
            MolBond[] xBrackets = rep.findCrossingBonds();
            if (xBrackets.length == 2 || xBrackets.length == 4) {
                MolAtom[] outer = new MolAtom[xBrackets.length];
                int dummy = MolAtom.numOf("*");
                for (int i = 0; i < xBrackets.length; i++) {
                    MolBond bond = xBrackets[i];
                    // A crossing bond with no star atom on either end makes the Sgroup invalid
                    // under the option combination tested below.
                    if (bond.getAtom1().getAtno() != dummy && bond.getAtom2().getAtno() != dummy) {
                        // crossing bond without star atom
                        if (searchOptions.isEndgroupMatching()
                                && searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
                            setSgroupValidity(sgidx, 0);
                            return false;
                        }
                    }
                    // The outer atom is whichever end of the crossing bond lies outside the
                    // Sgroup.
                    outer[i] = s.hasAtom(bond.getAtom1()) ? bond.getAtom2() : bond.getAtom1();
                }
                for (int i = 0; i < outer.length; i++) {
                    for (int j = 0; j < i; j++) {
                        // Every pair of outer atoms is compared once; a coinciding or bonded pair
                        // sets the loop flag.
                        if (outer[i] == outer[j] || outer[i].isBoundTo(outer[j])) {
                            sgroupLoopFlags[sgidx] = true;
                            setSgroupValidity(sgidx, 0);
                            return false;
                        }
                    }
                }
            } else {
                //invalid number of crossing bonds
                setSgroupValidity(sgidx, 0);
                return false;
            }
            // Connectivity is checked only after the crossing bonds have passed.
            if (s.getConnectivity() != 2) {
                setSgroupValidity(sgidx, 0);
                return false;
            }
        } else {
            //not a repeating unit
            setSgroupValidity(sgidx, 0);
            return false;
        }
        setSgroupValidity(sgidx, 1);
        return true;
    }

    /**
     * Cached lookup that runs checkSgroupValid when the arrays are missing or this index is still
     * -1, then reads the stored 0 or 1.
     */
    boolean isSgroupValid(int sgidx) {
        if (sgroupValidity == null || sgroupValidity[sgidx] == -1) {
            checkSgroupValid(sgidx);
        }
        if (sgroupValidity[sgidx] != -1) {
            return sgroupValidity[sgidx] == 1;
        }
        return false;
    }



    /**
     * Clears the ring neighbour, bond classification and Sgroup validity data
     * and the dirty flag.
     */
    void reset() {
        ringNeighbours = null;
        bondClassifier = null;
        sgroupValidity = null;
        sgroupLoopFlags = null;
        dirty = false;
    }

    /**
     * Fills ringNeighbours for the ring atoms of one Sgroup and keeps the entries already made for
     * earlier Sgroups. For each ring atom it scans every molecule atom for a ring bond, so the
     * cost grows with the atom count for each ring atom. The array is sized by the atom count at
     * its first creation, and the classification reflects the molecule as it was when the
     * classifier was first built, until reset.
     */
    void collectRingNeighbours(Molecule targetMol, int sgrIndex) {
        int[][] ns = ringNeighbours;
        int atomCount = targetMol.getAtomCount();
        if (ns == null) {
            ns = new int[atomCount][];
        }
        if (bondClassifier == null) {
            bondClassifier = new BondClassifier();
            bondClassifier.classify(targetMol);
        }
        MoleculeGraph sgraph = targetMol.getSgroup(sgrIndex).getSgroupGraph();
        for (int i = 0; i < sgraph.getAtomCount(); i++) {
            // Sgroup graph atoms are mapped back to their molecule indexes before the classifier
            // is queried.
            int ti = targetMol.indexOf(sgraph.getAtom(i));
            if (bondClassifier.isRingAtom(ti)) {
                IntVector iv = new IntVector();
                for (int j = 0; j < targetMol.getAtomCount(); j++) {
                    if (ti == j) continue;
                    if (bondClassifier.isRingBond(ti, j)) {
                        iv.add(j);
                    }
                }
                ns[ti] = iv.toArray();
            }
        }
        this.ringNeighbours = ns;
    }

    /**
     * Handles only Sgroups with 2 or 4 border atoms and skips other sizes. Sgroups with four
     * border atoms are marked invalid. For two border atoms, ring neighbours are collected first,
     * then the two atoms are joined by a new bond unless they are the same atom or already bonded.
     * Example: unbonded border atoms 3 and 7 get a new 3-7 bond added to targetMol.
     */
    void addMissingBonds(Molecule targetMol, IntVector[] sgroupAtoms) {
        for (int i = 0; i < sgroupAtoms.length; i++) {
            int size = sgroupAtoms[i].size();
            if (size <= 0) {
                continue;
            }
            if (size != 2 && size != 4) {
                continue;
            }
            if (sgroupAtoms[i].size() > 2) {
                // The validity array exists here, because initData has already called
                // isSgroupValid for the Sgroup of every border atom.
                setSgroupValidity(i, 0);
            } else {
                collectRingNeighbours(targetMol, i);
                //add missing bond
                int index = sgroupAtoms[i].get(0);
                int index2 = sgroupAtoms[i].get(1);
                MolAtom a = targetMol.getAtom(index);
                MolAtom b = targetMol.getAtom(index2);
                if (!a.isBoundTo(b) && a != b) {
                    MolBond bond = new MolBond(a, b);
                    targetMol.add(bond);
                }
            }
        }
    }
    /**
     * Needs molecule and searchOptions set. It rebuilds every per-atom and per-Sgroup table and
     * then edits molecule in place, adding closing bonds and removing atoms. Afterwards keptAtoms
     * lists the surviving original indexes in ascending order, and atomIndexMap maps each original
     * index to its new index or to -1.
     */
    void initData() {
        // Atom count of the graph union, read before any atom is removed, so every table below
        // uses original indexes.
        int size = molecule.getGraphUnion().getAtomCount();
        IntVector types = new IntVector();
        PolymerUtil.getRelevantTypes(types);

        atomSgroupData = null;
        // Only Sgroup types listed by PolymerUtil.getRelevantTypes are recorded for each atom.
        atomSgroupData = BracketComparator.initSgroupData(molecule, atomSgroupData, types);
        innerNeighbours = null;
        innerNeighbours = new int[size][];
        Set<Integer> atomsToBeRemoved = new HashSet<Integer>();
        IntVector starAtoms = new IntVector();
        int numOfDummy = MolAtom.numOf("*");
        sgroupAtoms = initIntVectForSgroups(molecule);
        sgroupEndTypes = initIntVectForSgroups(molecule);
        Set<Integer> nearEndgroups = new HashSet<Integer>();
        Queue<Integer> borderCandidates = new PriorityQueue<Integer>();
        for (int i = 0; i < size; i++) {
            // Atoms with no neighbour outside their Sgroups are not border atoms and are skipped.
            int outerNeigh = getExternalNeigh(molecule, i, atomSgroupData);
            if (outerNeigh == -1) {
                continue;
            }
            if (atomSgroupData[i] == null || atomSgroupData[i].length == 0) {
                continue;
            }
            // True when both atoms belong to Sgroups and their first Sgroup indexes differ.
            boolean atomHasDifferentSgroupAsNeighbour = atomSgroupData[i] != null
                    && atomSgroupData[outerNeigh] != null
                    && atomSgroupData[i].length > 0
                    && atomSgroupData[outerNeigh].length > 0
                    && atomSgroupData[i][0] != atomSgroupData[outerNeigh][0];
            boolean foundEndgroup = hasAtomEndgroup(molecule, i, outerNeigh, atomSgroupData);
            // With end-group matching off, a border atom facing an end group is remembered, and
            // its outer neighbour becomes a start point for end-group removal.
            if (!atomHasDifferentSgroupAsNeighbour && foundEndgroup) {
                if (!searchOptions.isEndgroupMatching()) {
                    nearEndgroups.add(i);
                    borderCandidates.add(outerNeigh);
                }
            }
            // Star atoms met outside end groups are collected for removal.
            if (!foundEndgroup) {
                if (molecule.getAtom(outerNeigh).getAtno() == numOfDummy) {
                    starAtoms.add(outerNeigh);
                }
            }
            // Called for its effect of caching validity, which also creates the validity and
            // loop-flag arrays.
            isSgroupValid(atomSgroupData[i][0]);
            storeBorderAtomData(molecule, i, outerNeigh, atomSgroupData, innerNeighbours, sgroupEndTypes, sgroupAtoms);
        }
        if (!searchOptions.isEndgroupMatching()) {
            atomsToBeRemoved.addAll(findUnmatchedAtoms(molecule, borderCandidates, nearEndgroups));
        }
        addMissingBonds(molecule, sgroupAtoms);
        IntVector smallerKeptIV = new IntVector();
        atomIndexMap = new int[size];
        // Atoms are removed from the highest index down, so lower indexes stay correct during
        // deletion; kept indexes are prepended to keep them in ascending order.
        for (int i = size - 1; i >= 0; i--) {
            if (starAtoms.contains(i) || atomsToBeRemoved.contains(i)) {
                molecule.removeAtom(molecule.getAtom(i));
                atomIndexMap[i] = -1;
            } else {
                smallerKeptIV.add(0, i);
            }
        }
        // Kept atoms get consecutive new indexes. Example: with size 5 and atoms 1 and 3 removed,
        // atomIndexMap becomes [0, -1, 1, -1, 2] and keptAtoms becomes [0, 2, 4].
        int c = 0;
        for (int i = 0; i < atomIndexMap.length; i++) {
            if (atomIndexMap[i] != -1) {
                atomIndexMap[i] = c;
                c++;
            }
        }
        keptAtoms = smallerKeptIV.toArray();
    }

    /**
     * Takes candidates in ascending index order. From each candidate it walks the molecule without
     * expanding into the near-end-group border atoms, which stops the walk at the Sgroup boundary.
     * The visited group is kept if the candidate is bonded to two or more such border atoms, or if
     * the walk meets another pending candidate, which is then dropped from the queue. Otherwise
     * every visited atom is returned for removal.
     */
    private Set<Integer> findUnmatchedAtoms(MoleculeGraph graph, Queue<Integer> borderCandidates, Set<Integer> nearEndgroups) {
        Set<Integer> atomsToBeRemoved = new HashSet<Integer>();
        while (!borderCandidates.isEmpty()) {
            Integer currTarget = borderCandidates.poll();
            Set<Integer> targetLigandIndexes = getLigandIndexes(molecule, currTarget);
            targetLigandIndexes.retainAll(nearEndgroups);
            // A candidate bonded to at least two near-end-group border atoms is kept without
            // further checks.
            boolean keep = targetLigandIndexes.size() >= 2;
            Set<Integer> atomsToBeInspected = new HashSet<Integer>();
            Set<Integer> usedAtoms = new HashSet<Integer>();
            Queue<Integer> inspectableQueue = new PriorityQueue<Integer>();
            inspectableQueue.add(currTarget);
            usedAtoms.addAll(nearEndgroups);
            while (!inspectableQueue.isEmpty()) {
                Integer i = inspectableQueue.poll();
                atomsToBeInspected.add(i);
                if (usedAtoms.contains(i)) continue;
                usedAtoms.add(i);
                for (Integer ligand : getLigandIndexes(molecule, i)) {
                    if (!usedAtoms.contains(ligand)) {
                        inspectableQueue.add(ligand);
                        if (!keep) {
                            if (borderCandidates.contains(ligand)) {
                                borderCandidates.remove(ligand);
                                keep = true;
                            }
                        }
                    }
                }
            }
            if (!keep) {
                atomsToBeRemoved.addAll(atomsToBeInspected);
            }
        }
        return atomsToBeRemoved;
    }

    /**
     * Returns a new set of ligand indexes that callers may modify, for example with retainAll.
     */
    private Set<Integer> getLigandIndexes(Molecule molecule, Integer atomIndex) {
        MolAtom ma = molecule.getAtom(atomIndex);
        Set<Integer> ai = new HashSet<Integer>();
        for (MolAtom mma : ma.getLigands()) {
            ai.add(molecule.indexOf(mma));
        }
        return ai;
    }

    /**
     * Records border atom actual under its first Sgroup. innerNeighbours gets actual's Sgroup
     * indexes up to, but not including, the outer neighbour's first Sgroup, or all of them if the
     * neighbour has none. For repeating units with nonzero connectivity and both crossing-bond
     * lists present, it appends end type 0 when the bond to the neighbour is hc[0] or hc[1], and 1
     * otherwise. Example: Sgroups [2, 5, 7] for actual and [5] for the neighbour give
     * innerNeighbours [2].
     */
    static void storeBorderAtomData(
                            Molecule superMol,
                            int actual,
                            int outerNeigh,
                            int[][] atomSgroupData,
                            int[][] innerNeighbours,
                            IntVector[] sgroupEndTypes,
                            IntVector[] sgroupAtoms) {
        if (atomSgroupData[actual] == null || atomSgroupData[actual].length == 0) {
            return;
        }
        int sgroupIndex = atomSgroupData[actual][0];
        sgroupAtoms[sgroupIndex].add(actual);
        int sgParId = atomSgroupData[outerNeigh] == null || atomSgroupData[outerNeigh].length <= 0 ? -1 : atomSgroupData[outerNeigh][0];
        IntVector temp = new IntVector();
        for (int k = 0; k < atomSgroupData[actual].length && atomSgroupData[actual][k] != sgParId; k++) {
            temp.add(atomSgroupData[actual][k]);
        }
        innerNeighbours[actual] = temp.toArray();
        Sgroup sg = superMol.getSgroup(sgroupIndex);
        if (sg.getConnectivity() == 0) {
            return;
        }
        if (sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rep = (RepeatingUnitSgroup) sg;
            MolBond[] hc = rep.getHeadCrossingBonds();
            MolBond[] tc = rep.getTailCrossingBonds();
            if (hc == null || tc == null) {
                return;
            }
            MolBond molBond = superMol.getAtom(actual).getBondTo(superMol.getAtom(outerNeigh));
            if (molBond == hc[0] || molBond == hc[1]) {
                sgroupEndTypes[sgroupIndex].add(0);
            } else {
                sgroupEndTypes[sgroupIndex].add(1);
            }
        }
    }

    /**
     * Returns the first neighbour, in bond order, that has no Sgroup, or whose first Sgroup
     * differs from atom i's first Sgroup while i belongs to at least as many Sgroups. It returns
     * -1 when atom i has no Sgroup or no neighbour qualifies.
     */
    static int getExternalNeigh(Molecule superMol, int i, int[][] atomSgroupData) {
        MolAtom atom = superMol.getAtom(i); //neighbours of Sgroup atom outside its Sgroup
        int[] sgs = atomSgroupData[i];
        if (sgs == null || sgs.length == 0) {
            return -1;
        }
        for (int j = 0; j < atom.getBondCount(); j++) {
            int actNei = superMol.indexOf(atom.getBond(j).getOtherAtom(atom));
            int[] sgs2 = atomSgroupData[actNei];
            if (sgs2 == null || sgs2.length == 0) {
                return actNei;
            }
            if (sgs[0] != sgs2[0] && sgs.length >= sgs2.length) {
                return actNei;
            }
        }
        return -1;
    }

    /**
     * False for atoms without an Sgroup and for atoms whose first Sgroup is a parent polymer
     * according to PolymerMatcher; otherwise true unless the outer atom is a star atom.
     */
    static boolean hasAtomEndgroup(
            Molecule superMol, int i, int outer,
            int[][] atomSgroupData) {
        if (atomSgroupData[i] == null || atomSgroupData[i].length <= 0) {
            return false;
        }
        Sgroup sgroup = superMol.getSgroup(atomSgroupData[i][0]);
        if (PolymerMatcher.isParentPolymer(sgroup)) {
            return false;
        }
        return superMol.getAtom(outer).getAtno() != MolAtom.numOf("*");
    }

    /**
     * Depth-first collection into eGr of the atoms reachable from root, never stepping straight
     * back to the atom it came from; atoms already in eGr stop the recursion, so atoms in rings
     * are added once, and the recursion depth grows with the size of the part reached.
     */
    static void addEndGrIndexes(IntVector eGr, Molecule targetMol, int root, int used,
                                           int[][] atomSgroupData) {
        eGr.add(root);
        MolAtom rootAt = targetMol.getAtom(root);
        MolAtom backAt = targetMol.getAtom(used);
        for (int i = 0; i < rootAt.getBondCount(); i++) {
            MolAtom actAt = rootAt.getBond(i).getOtherAtom(rootAt);
            if (actAt == backAt) {
                continue;
            }
            int actIndex = targetMol.indexOf(actAt);
            if (!eGr.contains(actIndex)) {
                addEndGrIndexes(eGr, targetMol, actIndex, root, atomSgroupData);
            }
        }
    }

    /**
     * One empty vector per Sgroup, indexed like the molecule's Sgroups.
     */
    static IntVector[] initIntVectForSgroups(Molecule superMol) {
        int sgCount = superMol.getSgroupCount();
        IntVector[] ret = new IntVector[sgCount];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new IntVector();
        }
        return ret;
    }
}
