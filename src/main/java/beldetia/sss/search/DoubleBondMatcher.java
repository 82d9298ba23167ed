package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Cis/trans stereo matching of double bonds, implementing the {@link MoleculeMatcher} interface.
 * <p>
 * When the two atoms of a query double bond and a ligand of each are mapped, the cis/trans relation of the two
 * ligands in the query ({@code Molecule.getStereo2}: 0x40 cis, 0x80 trans, 0x100 either) is compared with the
 * relation of their images in the target. A cis or trans query bond needs the same relation in the target; in exact
 * stereo search (2) every query double bond needs the same kind of relation (cis, trans, either or unspecified),
 * except one whose relation SMARTS bond directions write: the SMARTS bond matcher checks that.
 * The double bond stereo matching mode of the options selects the query bonds: 0 all, 1 only those marked with the
 * bond flags 0x100 or 0x200, 2 none. Double bonds in rings of fewer than 8 atoms have no cis/trans stereo; a target double
 * bond with two equal ligands on an end takes either relation.
 */
public class DoubleBondMatcher implements MoleculeMatcher {

    private static final int UNSPECIFIED = 0;
    private static final int CIS = 1;
    private static final int TRANS = 2;
    private static final int EITHER = 3;

    /** A query double bond with the two ligands that define its relation, in search internal numbering. */
    private static final class StereoBond {
        final int atom1;
        final int atom2;
        final int ligand1;
        final int ligand2;
        final int relation;
        final int lastAtom;

        StereoBond(int atom1, int atom2, int ligand1, int ligand2, int relation) {
            this.atom1 = atom1;
            this.atom2 = atom2;
            this.ligand1 = ligand1;
            this.ligand2 = ligand2;
            this.relation = relation;
            this.lastAtom = Math.max(Math.max(atom1, atom2), Math.max(ligand1, ligand2));
        }
    }

    private StructureSearch searcher;
    private int stereoSearchType;
    private ArrayList<StereoBond> queryBonds = new ArrayList<StereoBond>();

    /** {@inheritDoc} */
    @Override
    public void setTarget(Molecule target) {
    }

    /** {@inheritDoc} */
    @Override
    public void setQuery(Molecule query) {
    }

    /** {@inheritDoc} */
    @Override
    public void setSearcher(StructureSearch ss) {
        this.searcher = ss;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSpecialQueryH(int qi) {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSpecialTargetH(int ti) {
        return false;
    }

    /**
     * Collects the query double bonds to check; the map itself is not changed, the check needs the ligands mapped.
     *
     * @param result the search map
     */
    @Override
    public void compareAllAtoms(SearchMap result) {
        MolSearchOptions options = searcher.getSearchOptions();
        stereoSearchType = options.getStereoSearchType();
        int mode = options.getDoubleBondStereoMatchingMode();
        queryBonds = new ArrayList<StereoBond>();
        if (stereoSearchType == SearchConstants.STEREO_IGNORE || mode == 2) {
            return;
        }
        StructureSearch query = searcher.queryData;
        MolStack stack = query.molStack;
        MolStack.MolStackMapper mapper = stack.getMapper(MolStack.LayerName.SEARCH_INTERNAL, MolStack.LayerName.TRANSFORMED);
        Molecule mol = stack.getMol(MolStack.LayerName.TRANSFORMED);
        int size = stack.getMolSize(MolStack.LayerName.SEARCH_INTERNAL);
        boolean[] region = TautomerUtil.getCheckedRegion(stack, options);
        for (int a = 0; a < size; a++) {
            int ma = mapper.getIdx(a);
            if (ma < 0 || !region[a]) {
                continue;
            }
            for (int b : query.getNeighbours(a)) {
                int mb = b > a && region[b] ? mapper.getIdx(b) : -1;
                if (mb < 0) {
                    continue;
                }
                MolBond bond = mol.getAtom(ma).getBondTo(mol.getAtom(mb));
                if (bond == null || bond.getType() != 2) {
                    continue;
                }
                if (mode == 1 && (bond.getFlags() & 0x300) == 0 || isInSmallRing(mol, ma, mb)) {
                    continue;
                }
                int la = findLigand(query.getNeighbours(a), b, mapper);
                int lb = findLigand(query.getNeighbours(b), a, mapper);
                if (la < 0 || lb < 0) {
                    continue;
                }
                int relation = relation(mol.getStereo2(mapper.getIdx(la), ma, mb, mapper.getIdx(lb)));
                if (relation == CIS || relation == TRANS || stereoSearchType == SearchConstants.STEREO_EXACT && !isDirected(mol.getAtom(ma))
                        && !isDirected(mol.getAtom(mb))) {
                    queryBonds.add(new StereoBond(a, b, la, lb, relation));
                }
            }
        }
    }

    /**
     * Whether a ring of fewer than 8 atoms holds all the given atoms. A double bond in such a ring can only be cis: it has
     * no cis/trans stereo.
     */
    private static boolean isInSmallRing(Molecule mol, int... atoms) {
        for (int[] ring : mol.getSSSR()) {
            boolean all = ring.length < 8;
            for (int a : atoms) {
                all &= ArrayTools.contains(ring, a);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Whether a SMARTS bond expression of a bond of the atom writes a direction (/ or \\). */
    private static boolean isDirected(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            String s = a.getBond(i).getQuerystr();
            if (s != null && (s.indexOf('/') >= 0 || s.indexOf('\\') >= 0)) {
                return true;
            }
        }
        return false;
    }

    private static int findLigand(int[] neighbours, int partner, MolStack.MolStackMapper mapper) {
        for (int n : neighbours) {
            if (n != partner && mapper.getIdx(n) >= 0) {
                return n;
            }
        }
        return -1;
    }

    private static int relation(int stereo2) {
        int ct = stereo2 & 0xc0;
        if ((stereo2 & 0x100) != 0 || ct == 0xc0) {
            return EITHER;
        }
        if (ct == 0x40) {
            return CIS;
        }
        if (ct == 0x80) {
            return TRANS;
        }
        return UNSPECIFIED;
    }

    /**
     * Checks the query double bonds completed by the mapping of query atom {@code qi - 1}; on a mismatch the map cell
     * of that atom and its current target atom is cleared.
     *
     * @param qi the number of mapped query atoms
     * @param seed the search map
     * @return true if the map was changed
     */
    @Override
    public boolean refine(int qi, SearchMap seed) {
        int last = qi - 1;
        for (StereoBond sb : queryBonds) {
            if (sb.lastAtom != last) {
                continue;
            }
            if (!isMatching(sb)) {
                seed.clearMap(last, searcher.idx[last] - 1);
                return true;
            }
        }
        return false;
    }

    private boolean isMatching(StereoBond sb) {
        MolStack stack = searcher.molStack;
        MolStack.MolStackMapper mapper = stack.getMapper(MolStack.LayerName.SEARCH_INTERNAL, MolStack.LayerName.TRANSFORMED);
        Molecule mol = stack.getMol(MolStack.LayerName.TRANSFORMED);
        int t1 = mapper.getIdx(searcher.idx[sb.atom1] - 1);
        int t2 = mapper.getIdx(searcher.idx[sb.atom2] - 1);
        if (t1 < 0 || t2 < 0) {
            return true;
        }
        int l1 = searcher.stereoLigand(t1, searcher.idx[sb.ligand1] - 1, mapper);
        int l2 = searcher.stereoLigand(t2, searcher.idx[sb.ligand2] - 1, mapper);
        if (l1 < 0 || l2 < 0) {
            return true;
        }
        MolBond bond = mol.getAtom(t1).getBondTo(mol.getAtom(t2));
        if (bond == null || bond.getType() != 2) {
            return true;
        }
        if (sb.relation != UNSPECIFIED && isInSmallRing(mol, t1, t2)) {
            // the ring fixes the bond: ligands in one ring with it, or both outside its rings, are cis
            boolean cis = isInSmallRing(mol, t1, t2, l1, l2)
                    || !isInSmallRing(mol, t1, t2, l1) && !isInSmallRing(mol, t1, t2, l2);
            return sb.relation == (cis ? CIS : TRANS);
        }
        // a bond with two equal ligands on an end takes either relation, by the ligand the query's is mapped to; outside exact
        // search (2) only cis and trans query bonds are collected
        return !mol.isStereoDoubleBond(t1, t2) || sb.relation == relation(mol.getStereo2(l1, t1, t2, l2));
    }
}
