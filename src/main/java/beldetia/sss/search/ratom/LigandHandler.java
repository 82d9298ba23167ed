/*
 * Turns a group hit, which lists the matched target atom indexes for each query atom, into one
 * ligand molecule per query R-atom plus a scaffold molecule. After setQuery, setTarget and
 * setExcludedQueryAtoms, convertToLigands tags a copy of the target with the query indexes of the
 * R-atoms that cover each atom. It then cuts the bonds from the atoms matched by the R-atoms'
 * neighbours into those tagged atoms and puts an attachment representation, chosen by
 * attachmentType, in their place. Finally it splits the copy into fragments and sorts them into
 * ligands or scaffold. Bookkeeping travels on atoms as query properties, and reorderGroups walks
 * the same R-atom bonds to reorder groups instead of cutting.
 */
package beldetia.sss.search.ratom;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.IntVector;
import beldetia.sss.SearchConstants;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * Handles conversion from group-hit to ligands and provides methods on the converted ligands.
 */
public class LigandHandler {

    /**
     * FRAGID holds the IntVector of R-atom query indexes an atom was matched by,
     * ATTACH_QUERY_INDEX holds the query index of the R-atom's neighbour at an attachment, and
     * ATTACHMENT_MARKER flags attachment atoms by its presence alone.
     */
    private static final String FRAGID = "FRAGID";
    private static final String ATTACH_QUERY_INDEX = "ATTACH_QUERY_INDEX";
    private static final String ATTACHMENT_MARKER = "ATTACHMENT_MARKER";

    private Molecule target = null;
    
    private Molecule query = null;
    private int[] excludedQueryAtoms = null;

    /**
     * Selects how attachRGroup_query represents a cut bond with values 1 to 5; any other value
     * only marks the scaffold-side atom.
     */
    private int attachmentType = 4;
    /**
     * When set, convertToLigands lays out the target from query coordinates; it must be set before
     * setQuery for the query itself to get a 2D layout.
     */
    private boolean align = false;

    /**
     * Rebuilt by each convertToLigands call, and R-atoms that share one fragment point to the same
     * Molecule object.
     */
    private Molecule[] queryToRLigand = null;
    private Molecule scaffold = null; // scaffold: linear and bridg connections

    public void setQuery(Molecule query) {
        this.query = query;

        if (align && query.getDim() != 2) {
            Cleaner.clean(query, 2, null);
        }
    }

    public Molecule getQuery() {
        return query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    public Molecule getTarget() {
        return target;
    }

    public void setExcludedQueryAtoms(int[] excludedQueryAtoms) {
        this.excludedQueryAtoms = excludedQueryAtoms;
    }

    public void setAttachmentType(int attachmentType) {
        this.attachmentType = attachmentType;
    }

    public int getAttachmentType() {
        return attachmentType;
    }

    public void setAlign(boolean align) {
        this.align = align;
    }
    
    /**
     * Returns the ligands of the last conversion, indexed by query atom index.
     * <br>The size of the array is equal to the size of the group hit array.
     * <br>Non R-atoms and R-atoms whose hit could not be converted have <code>null</code>,
     * R-atoms with an empty hit have an empty molecule.
     */
    public Molecule[] getQueryToRLigand() {
        return queryToRLigand;
    }

    public Molecule getScaffold() {
        return scaffold;
    }

    /**
     * Converts <code>groupHit</code> to the internal representation. See {@link #getQueryToRLigand()} for details.
     *
     * @param groupHit the target atom indexes matched by each query atom
     * @param exactOnly if true, the conversion fails when a fragment is neither a ligand
     * nor attached to the scaffold
     * @return true, if conversion was successful
     */
    public boolean convertToLigands(int[][] groupHit, boolean exactOnly) {
        queryToRLigand = null;
        scaffold = null;

        // alignTarget moves atoms of the target itself before the copy is taken, so the new
        // coordinates stay after this call.
        if (align) {
            alignTarget(groupHit);
        }

        // All tagging and cutting happen on this copy, and the target keeps its bonds.
        Molecule targetCopy = target.cloneMoleculeWithDocument();
        queryToRLigand = new Molecule[groupHit.length];
        scaffold = targetCopy.newInstance();
        // The length of groupHit drives the walk over query atoms, so it must not exceed the
        // query's atom count.
        for (int i = 0; i < queryToRLigand.length; i++) {
            MolAtom qatom = query.getAtom(i);
            if (qatom.getAtno() != MolAtom.RGROUP) {
                continue;
            }
            // An R-atom that matched nothing is represented by an empty ligand.
            if (groupHit[i].length == 0) {
                queryToRLigand[i] = new Molecule(); // empty ligand
            } else {
                // A single negative entry is converted to a target index. Other shapes, including
                // ordinary matched atoms, give -1 and are left for the fragment pass below.
                int indexInTarget = singleAttachmentIndex(groupHit[i]);
                if (indexInTarget == -1) {
                    continue;
                }
                assert qatom.getBondCount() == 1;
                final Molecule qligand = new Molecule();
                new MDocument(qligand); // a superatom query needs a document for qprops
                // The ligand is the new atom plus an attachment built by attachRGroup_query; with
                // the default type 4 this is an ANY atom at the coordinates of that target atom,
                // joined by a new MolBond. The target atom in targetCopy is itself marked as an
                // attachment, so its fragment counts as having one.
                final MolAtom ligandAttachment = targetCopy.getAtom(indexInTarget);
                final MolAtom qligandAttachment = qatom.getLigand(0);
                MolAtom qligandR = new MolAtom(1);
                qligand.add(qligandR);
                attachRGroup_query(qligand, ligandAttachment, qligandR,
                        null, qatom, query.indexOf(qligandAttachment));
                Cleaner.clean(qligand, 2, null);
                queryToRLigand[i] = qligand;
            }
        }
        // Tags are added before any bond is cut, so each fragment can still be traced back to its
        // R-atoms after convertToFrags.
        addFragmentIds(targetCopy, groupHit);
        Set<MolAtom> hitAtoms = Sets.newIdentityHashSet();
        // These are the target atoms matched by non-R query atoms; a fragment with none of them
        // and no attachment is a detached leaf.
        for (int i = 0; i < groupHit.length; i++) {
            if (query.getAtom(i).getAtno() != MolAtom.RGROUP && groupHit[i].length > 0 && groupHit[i][0] >= 0) {
                hitAtoms.add(targetCopy.getAtom(groupHit[i][0]));
            }
        }
        
        breakBonds(targetCopy, groupHit);
        
        final Molecule[] frags = targetCopy.convertToFrags();
        for (Molecule frag : frags) {
            new MDocument(frag);
            // Only the first atom's FRAGID decides the owner; a fragment tagged by several
            // R-atoms, for example a bridging group, is stored under each of them.
            int[] qindexes = getFragIds(frag.getAtom(0));
            if (qindexes != null) {
                clearFragIds(frag);
                for (int qindex : qindexes) {
                    queryToRLigand[qindex] = frag;
                }
            } else {
                // leaf ligand - non scaffold
                if (!hasAttachment(frag) && Collections.disjoint(hitAtoms, Arrays.asList(frag.getAtomArray()))) {
                    // Example: a counter-ion untouched by the hit has neither marker nor hit
                    // atoms, so it fails the conversion under exactOnly and is dropped otherwise.
                    if (exactOnly) {
                        return false;
                    }
                } else {
                    // Every remaining fragment, holding matched non-R atoms or attachment markers,
                    // joins the single scaffold molecule.
                    scaffold.fuse(frag, false);
                }
            }
        }

        // Fragments are only cleaned when alignment was requested.
        if (align) {
            cleanFragments(frags);
        }
        return true;
    }

    private void addFragmentIds(Molecule mol, final int[][] groupHit) {
        for (int i = 0; i < groupHit.length; i++) {
            if (query.getAtom(i).getAtno() != MolAtom.RGROUP) {
                continue;
            }
            for (int element : groupHit[i]) {
                // An atom matched by two R-atoms collects both query indexes, and negative entries
                // are skipped because they name no covered atom.
                if (element >= 0) {
                    addFragId(mol.getAtom(element), i);
                }
            }
        }
    }
    
    private void addFragId(MolAtom atom, int qindex) {
        final IntVector qindexes = (IntVector) atom.getQProp(FRAGID);
        if (qindexes == null) {
            final IntVector v = new IntVector();
            v.add(qindex);
            atom.setQProp(FRAGID, v);
        } else {
            qindexes.add(qindex);
        }
    }

    /**
     * Returns the target index encoded in the only element of <code>array</code>
     * (its negated value, or 0 for <code>Integer.MIN_VALUE</code>), otherwise -1.
     */
    private int singleAttachmentIndex(int[] array) {
        // Example with 10 target atoms: {-5} gives 5 and {Integer.MIN_VALUE} gives 0, while {-10},
        // {-12}, {3} or any two-element group gives -1.
        if (array.length != 1) {
            return -1;
        }
        int elem = array[0];
        if (elem == Integer.MIN_VALUE) {
            return 0;
        }
        return elem < 0 && elem > -target.getAtomCount() ? -elem : -1;
    }
    
    private void breakBonds(Molecule targetCopy, final int[][] groupHit) {
        processGroups(targetCopy, groupHit, 0);
    }

    void reorderGroups(Molecule targetCopy, final int[][] groupHit) {
        processGroups(targetCopy, groupHit, 1);
    }

    private void processGroups(Molecule targetCopy, final int[][] groupHit, final int action) {
        // Walks the R-atoms from the highest index down and each R-atom's bonds from the last,
        // acting once per neighbour that has a usable target index.
        for (int qi = query.getAtomCount() - 1; qi >= 0; qi--) {
            final MolAtom qatom = query.getAtom(qi);
            if (qatom.getAtno() != MolAtom.RGROUP || isExcludedQueryAtom(qi)) {
                continue; // does not have group hit or not processable
            }
            bonds:
            for (int j = qatom.getBondCount() - 1; j >= 0; j--) {
                MolAtom ligand = qatom.getLigand(j);
                int qligandIndex = query.indexOf(ligand);
                // Reads the neighbour's first target index, so each neighbour of a processed
                // R-atom needs a non-empty group.
                int ti = groupHit[qligandIndex][0];
                if (ti < 0 && ti != SearchConstants.HIT_UNMAPABLE) {
                    continue; // no usable target index for this neighbour
                }
                // When the neighbour's position is unmappable or spread over several target atoms,
                // the atom that borders the R-atom's own group from outside is used instead.
                if (ti == SearchConstants.HIT_UNMAPABLE || groupHit[qligandIndex].length > 1) {
                    ti = findExternalNeighbor(targetCopy, groupHit[qi]);
                }

                final MolAtom ligandHead = targetCopy.getAtom(ti);
                switch (action) {
                    case 0:
                        breakFragmentBonds(targetCopy, ligandHead, qi, qatom, qligandIndex);
                        break;
                    case 1:
                        // For reordering, one successful promotion per R-atom is enough.
                        if (promoteLigand(groupHit[qi], targetCopy, ligandHead))
                            break bonds;
                        break;
                }
            }
        }
    }

    private int findExternalNeighbor(Molecule mol, int[] groupHit) {
        // Iterates a hash set, so when several atoms border the group, the one returned depends on
        // set order; it throws when the group covers its whole connected component.
        final Set<Integer> internalNeighbours = Sets.newHashSet(Ints.asList(groupHit));
        for (Integer ti : internalNeighbours) {
            for (MolAtom ligand : mol.getAtom(ti).getLigands()) {
                int j = mol.indexOf(ligand);
                if (!internalNeighbours.contains(j)) {
                    return j;
                }
            }
        }
        throw new IllegalStateException("The hit seems to contain a whole fragment.");
    }
    
    private boolean promoteLigand(int[] hit, Molecule targetCopy, final MolAtom ligandHead) {
        // hit must be sorted ascending for the binary search, as GroupHitHandler.reorderGroups
        // ensures for multi-atom groups. The first neighbour of ligandHead found in hit, scanning
        // bonds from the last, moves to the front while the earlier entries shift right: {2, 5, 9}
        // with neighbour 9 becomes {9, 2, 5}.
        for (int j = ligandHead.getBondCount()-1; j >= 0; j--) {
            final MolAtom ligand = ligandHead.getLigand(j);
            final int ti = targetCopy.indexOf(ligand);
            final int index = Arrays.binarySearch(hit, ti);
            if (index <= 0) { // already first (better) or does not contain
                continue;
            }
            for (int i = index; i >= 1; i--) {
                hit[i] = hit[i-1];
            }
            hit[0] = ti;
            return true;
        }
        return false;
    }

    /**
     * @param ligandHead from where a fragment's ligand atoms will be accepted for breaking bonds.
     * @param qi given that <code>ligandHead</code> is matched to this index of <code>query</code>
     */
    private void breakFragmentBonds(Molecule targetCopy, final MolAtom ligandHead,
            int qi, final MolAtom qatom, int qligandIndex) {
        for (int i = ligandHead.getBondCount()-1; i >= 0; i--) {
            MolBond bond = ligandHead.getBond(i);
            MolAtom ligand = bond.getOtherAtom(ligandHead);
            // Only bonds into atoms tagged for this R-atom are cut, and bonds to other scaffold
            // atoms stay.
            if (!hasFragId(ligand, qi)) {
                continue;
            }
            // Adds the attachment representation on the fragment side and then cuts the bond, so
            // the fragment and the scaffold come apart.
            attachRGroup_query(
                    targetCopy, ligandHead, ligand, bond, qatom, qligandIndex);
            targetCopy.removeBond(bond);
        }
    }

    private void attachRGroup_query(Molecule targetCopy,
            final MolAtom ligandHead, MolAtom ligand, MolBond bond,
            final MolAtom qatom, int qligandIndex) {
        // The scaffold-side atom is marked whatever attachmentType is, so its fragment counts as
        // having an attachment.
        setAttachmentAtom(ligandHead, qligandIndex);
        final int rgroup = qatom.getRgroup();
        
        switch (attachmentType) {
            case 1:
                // Type 1 adds an R-group attachment point on the fragment atom. It uses the
                // R-atom's ligand order for this neighbour and the cut bond's type, or 1 without a
                // bond, and copies FRAGID so the new atom stays tagged.
                MolAtom newLigand = ligand.addRgroupAttachmentPoint(
                        getLigandOrderForIndex(qatom, qligandIndex),
                        bond != null ? bond.getType() : 1);
                newLigand.setXYZ(ligandHead.getX(), ligandHead.getY(), ligandHead.getZ());
                setAttachmentAtom(newLigand, qligandIndex);
                newLigand.setQProp(FRAGID, ligand.getQProp(FRAGID));
                break;

            case 2:
                // Types 2, 3 and 5 add no atom and only mark and label the fragment atom itself:
                // with an atom map, a bare number, or R plus the number (just R when the R-group
                // number is not positive).
                setAttachmentAtom(ligand, qligandIndex);
                ligand.setAtomMap(rgroup);
                break;

            case 3:
                setAttachmentAtom(ligand, qligandIndex);
                ligand.setExtraLabel(rgroup + "");
                break;

            case 4: {
                // Type 4 adds an ANY atom at the scaffold atom's coordinates, labelled with a
                // positive R-group number or left blank otherwise. It is bonded by a clone of the
                // cut bond, or by a new bond when none is given; for R1 the fragment ends in an
                // ANY atom labelled 1.
                newLigand = new MolAtom(MolAtom.ANY, ligandHead.getX(), ligandHead.getY(), ligandHead.getZ());
                setAttachmentAtom(newLigand, qligandIndex);
                newLigand.setQProp(FRAGID, ligand.getQProp(FRAGID));
                newLigand.setExtraLabel(rgroup > 0 ? rgroup + "" : "");
                MolBond rbond = bond != null ? bond.cloneBond(ligand, newLigand) : new MolBond(ligand, newLigand);
                targetCopy.add(newLigand);
                targetCopy.add(rbond);
                break; }

            case 5:
                setAttachmentAtom(ligand, qligandIndex);
                ligand.setExtraLabel("R" + (rgroup > 0 ? rgroup + "" : ""));
                break;

            default: break;
        }
    }
    
    /**
     * Reads back the neighbour query index stored by setAttachmentAtom; GroupHitHandler uses it to
     * find where each ligand reconnects to the query.
     */
    static int getAttachQueryIndex(MolAtom ligand) {
        return ligand.getQPropAsInt(ATTACH_QUERY_INDEX);
    }

    private void alignTarget(int[][] groupHit) {
        IntVector targetIndex = new IntVector();
        ArrayList<MolAtom> queryAtoms = new ArrayList<MolAtom>();

        IntVector temp = new IntVector();
        boolean hasConflictedOccurrences = false;
        for (int qindex = 0; qindex < groupHit.length; qindex++) {
            // Only query atoms with exactly one non-negative match supply coordinates.
            if (groupHit[qindex].length == 1 && groupHit[qindex][0] >= 0) {
                MolAtom qatom = query.getAtom(qindex);
                targetIndex.add(groupHit[qindex][0]);
                queryAtoms.add(qatom);
            } else if (!hasConflictedOccurrences && groupHit[qindex].length > 1) {
                // Two multi-atom groups that start with the same target index flag a conflict,
                // which stops coordinate copying.
                if (temp.contains(groupHit[qindex][0])) {
                    hasConflictedOccurrences = true;
                } else {
                    temp.add(groupHit[qindex][0]);
                }
            }
        }

        int[] array = targetIndex.toArray();
        // With no conflict and all anchor atoms in one component, the target atoms take the query
        // coordinates and partialClean lays out the rest; otherwise a target that is not 2D gets a
        // full 2D layout.
        if (!hasConflictedOccurrences && isConnected(target, array)) {
            for (int i = 0; i < array.length; i++) {
                MolAtom qatom = queryAtoms.get(i);
                target.getAtom(array[i]).setXYZ(
                        qatom.getX(), qatom.getY(), qatom.getZ());
            }
            Cleaner.partialClean(target, 2, array, null);
        } else if (target.getDim() != 2) {
            Cleaner.clean(target, 2, null);
        }
    }

    private static boolean isConnected(Molecule mol, int[] atomIndices) {
        int[] componentIds = mol.findComponentIds(atomIndices);
        // Returns true when every id equals the one before it, that is, all listed atoms share one
        // component.
        for (int i = componentIds.length - 1; i >= 1; i--) {
            if (componentIds[i] != componentIds[i - 1]) {
                return false;
            }
        }
        return true;
    }


    /**
     * Cleans the fragments in <code>frags</code> if the attachment type is 1 or 4
     * and the target has coordinates.
     */
    private void cleanFragments(Molecule[] frags) {
        // Only types 1 and 4 create new atoms that may need coordinates.
        if (attachmentType != 1 && attachmentType != 4)
            return;
        final int targetDim = target.getDim();
        if (targetDim == 0) {
            return;
        }

        for (Molecule frag : frags) {
            if (frag == null)
                continue;
            // A 3D target gets every fragment cleaned in 3D; a 2D target gets only fragments
            // without coordinates or hydrogen ligands cleaned.
            if (targetDim == 3) {
                Cleaner.clean(frag, 3, null);
            } else if (frag.getDim() == 0 || isHLigand(frag)) {
                Cleaner.clean(frag, targetDim, null);
            }
        }
    }

    /**
     * Returns true if <code>mol</code> represents a ligand that consists only of hydrogens and
     * attachment atoms.
     * @param mol
     * @return true if <code>mol</code> represents a hydrogen ligand
     */
    public static boolean isHLigand(Molecule mol) {
        final int natoms = mol.getAtomCount();
        // An empty molecule passes, since the loop never runs.
        if (natoms > 2)
            return false;
        for (int i = 0; i < natoms; i++) {
            final MolAtom atom = mol.getAtom(i);
            if (!QueryModifier.isH(atom) && !isAttachmentAtom(atom)) {
                return false;
            }
        }
        return true;
    }
    
    private int[] getFragIds(MolAtom atom) {
        IntVector qindexes = (IntVector) atom.getQProp(FRAGID);
        return qindexes != null ? qindexes.toArray() : null;
    }
    
    private boolean hasFragId(MolAtom atom, int qi) {
        IntVector qindexes = (IntVector) atom.getQProp(FRAGID);
        return qindexes != null ? qindexes.contains(qi) : false;
    }
    
    private static void clearFragIds(Molecule mol) {
        clearQProp(FRAGID, mol);
    }

    public static void clearAttachQueryIndexes(Molecule mol) {
        clearQProp(ATTACH_QUERY_INDEX, mol);
    }

    /**
     * Fills <code>vec</code> with attachment atoms of <code>mol</code>.
     * This is the type of atoms that represent attachments to groups.
     *
     * @param vec the atoms
     * @param mol the owner molecule
     */
    static void getAttachmentAtoms(ArrayList<MolAtom> vec, Molecule mol) {
        vec.clear();
        // Collected from the last atom down, so vec lists them in reverse index order.
        for (int i = mol.getAtomCount()-1; i >= 0; i--) {
            final MolAtom atom = mol.getAtom(i);
            if (isAttachmentAtom(atom)) {
                vec.add(atom);
            }
        }
    }

    private static void setAttachmentAtom(MolAtom atom, int qindex) {
        // Only the presence of ATTACHMENT_MARKER is tested later, not its value.
        atom.setQProp(ATTACHMENT_MARKER, "true");
        atom.setQProp(ATTACH_QUERY_INDEX, qindex);
    }

    /**
     * Returns true if atom originally was a representation of a group connection.
     * @param atom atom to check
     * @return true if <code>atom</code> is a representation of a group attachment
     */
    public static boolean isAttachmentAtom(MolAtom atom) {
        // && binds tighter than ||, so atomic number 138 counts without a marker, while an ANY
        // atom counts only when marked.
        return atom.getAtno() == 138 || atom.getAtno() == MolAtom.ANY && hasAttachment(atom);
    }

    private static boolean hasAttachment(MolAtom atom) {
        return atom.getQProp(ATTACHMENT_MARKER) != null;
    }

    private static boolean hasAttachment(Molecule frag) {
        for (int i = frag.getAtomCount()-1; i >= 0; i--) {
            if (hasAttachment(frag.getAtom(i))) {
                return true;
            }
        }
        return false;
    }
    
    private int getLigandOrderForIndex(MolAtom qatom, int i) {
        MolAtom[] qligands = qatom.getLigands();
        for (int j = 0; j < qligands.length; j++) {
            if (query.indexOf(qligands[j]) == i) {
                return qatom.getLigandOrder(qligands[j]);
            }
        }
        // Returns 0 when no neighbour of qatom has query index i.
        return 0;
    }

    boolean isExcludedQueryAtom(int queryIndex) {
        // A null exclusion list excludes nothing.
        return contains(excludedQueryAtoms, queryIndex);
    }

    private static void clearQProp(String prop, Molecule mol) {
        for (int i = mol.getAtomCount()-1; i >= 0; i--) {
            mol.getAtom(i).setQProp(prop, null);
        }
    }

    /**
     * Returns true if <code>a</code> is not <code>null</code> and
     * it contains <code>val</code>.
     * @param a an array of integers
     * @param val an integer
     * @return true, if <code>a</code> is not <code>null</code> and
     * it contains <code>val</code>
     */
    private static boolean contains(int[] a, int val) {
        if (a == null) return false;
        for(int i : a) if (i == val) return true;
        return false;
    }
}
