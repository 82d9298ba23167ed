package beldetia.sss.search.rg;

import beldetia.common.util.IntVector;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.RgUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Descriptor of the RgMolecule data necessary for the search process.
 */
public class RgSearchQuery {
    
    /**
     * Enumeration of supported search types.
     */
    public static enum RgSearchType {
        /**
         * Simple case, can be handled with simple search.
         */
        SIMPLE,
        
        /**
         * Complex case, must be handled with complex search.
         */
        COMPLEX,
       
        /**
         * Only unused definitions specified.
         */
        ONLY_UNUSED       
    };
    
    private RgSearchType searchType = RgSearchType.COMPLEX;
    
    // Number of possible combinations
    int combinationCount = 1;
    
    private int maxRgroupId = 0;

    Molecule rootMolecule; // original query
    private Molecule queryMolecule; // root with its R-atoms
    RgGroup[] rgroups;    
    private ArrayList<RgNode> rgnodes;
    
    // Handling of free bonds
    int[] freeBondCounts = null; // index is atom id - 1, value is the free bond count    
    ArrayList<int[]> stereoData = null;    
    private IntVector nonChiral = null; // no-chiral information for the search

    RgMolecule rgMolecule;
    private boolean queryHasExplicitH;
    MolSearchOptions searchOptions;
    private int maxCombinations;
    
    // Map: query atom index -> root atom index
    private int[] query2RootMap;

    /**
     * Collects the search data of an R-group query. The atoms of the query get rgsearch IDs.
     *
     * @param molecule the query, owned by the caller for the search
     * @param sopts the search options
     * @throws SearchException on an unsupported query
     */
    public RgSearchQuery(RgMolecule molecule, MolSearchOptions sopts) throws SearchException {
        this(molecule, sopts, 10);
    }
    
    /**
     * Collects the search data of an R-group query. The atoms of the query get rgsearch IDs.
     *
     * @param molecule the query, owned by the caller for the search
     * @param sopts the search options
     * @param maxCombinations the number of member combinations above which the query counts as complex
     * @throws SearchException on an unsupported query
     */
    public RgSearchQuery(RgMolecule molecule, MolSearchOptions sopts, int maxCombinations) throws SearchException {
        rgMolecule = molecule;
        searchOptions = sopts;
        this.maxCombinations = maxCombinations;
        initialize(molecule);
    }    
    
    /**
     * Retrieval of all necessary data.
     */
    private void initialize(RgMolecule molecule) throws SearchException {
        RgSearchUtil.setAtomIDs(molecule.getRoot());
        queryHasExplicitH = RgSearchUtil.hasExplicitH(molecule);
        rootMolecule = molecule.getRoot().cloneMolecule();
        collectRgNodes(rgMolecule);        
        if (classifyCase()) {
            if (RgSearchUtil.rNodesAreUnique(molecule)) {
                searchType = RgSearchType.SIMPLE;
            } else {
                searchType = RgSearchType.COMPLEX;                
            }        
        }
        if (searchType != RgSearchType.ONLY_UNUSED) {// complex search data is collected below
            // initialize nonChiral
            nonChiral = null;
            ArrayList<MolAtom> nonChiralAtoms = null;
            if (searchOptions.getStereoSearchType() != SearchConstants.STEREO_IGNORE) {
                nonChiralAtoms = collectStereoAtoms(rootMolecule);                
            }

            countFreeBonds();
            queryMolecule = rootMolecule.cloneMolecule();
            query2RootMap = RgSearchUtil.removeRgroups(rootMolecule);
            if (nonChiralAtoms != null) {
                nonChiral = new IntVector();
                for (int i = nonChiralAtoms.size() - 1; i >= 0; i--) {
                    MolAtom ca = nonChiralAtoms.get(i);
                    int idx = rootMolecule.indexOf(ca);
                    nonChiral.add(idx);
                }
            }          
        }        
    }    

    private void collectRgNodes(Molecule molecule) throws SearchException {
        int atomCount = molecule.getAtomCount();
        int[] rnodeindex = new int[atomCount];
        rgnodes = new ArrayList<RgNode>();
        freeBondCounts = new int[atomCount];

        int ridcount = 0;
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = molecule.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP) { // R-group atom
                if (isRgroupAttachment(molecule, atom)) {
                    maxRgroupId = Math.max(maxRgroupId, atom.getRgroup());
                    ridcount++;
                    rnodeindex[i] = ridcount;
                }
            }
        }
        // collect data of RNodes
        for (int i = 0; i < atomCount; i++) {
            if (rnodeindex[i] > 0) {                
                buildNode(molecule, i, rnodeindex);
            }
        }
    }

    private boolean isRgroupAttachment(Molecule molecule, MolAtom atom) {
        return ((RgMolecule)molecule).findRgroupIndex(atom.getRgroup()) != -1;
    }
    
    private void buildNode(Molecule molecule, int idx, int[] ridx) throws SearchException {
        MolAtom atom = molecule.getAtom(idx);
        int nb = atom.getBondCount();
        if (nb > 2) {
            throw new SearchException("Too many connections on R-group.");
        }
        RgNode node = new RgNode(atom.getRgroup());
        // fill node
        node.index = idx;
        node.atomId = RgSearchUtil.getAtomID(atom);
        node.attachmentCount = nb;
        // find highest ligand index
        int high = 0;
        for (int i = 0; i < nb; i++) {
            int lidx = molecule.indexOf(atom.getLigand(i));
            if (lidx > high) {
                high = lidx;
            }
        }
        // store ligands
        for (int i = 0; i < nb; i++) {
            MolBond bond = atom.getBond(i);
            MolAtom lig = atom.getLigand(i);
            int conn = bond.getType();
            int lid = RgSearchUtil.getAtomID(lig);
            
            int lidx = molecule.indexOf(lig);
            if (lig.getAtno() == MolAtom.RGROUP) {
                lid = -ridx[molecule.indexOf(lig)];
            }
            int pos = 0;
            if (nb > 1 && lidx == high) {
                pos = 1;
                node.addLigand(1, lid, conn);
            } else {
                node.addLigand(0, lid, conn);
            }
            
            // determine ligand data for dbl bond stereo
            if (searchOptions.getStereoSearchType() != SearchConstants.STEREO_IGNORE 
                    && 2 != searchOptions.getDoubleBondStereoMatchingMode()) {
                if (conn == 1) { // detect dbl bond ctparity on ligand                
                    if (ridx[lidx] <= 0) {
                        for (int nn = 0; nn < lig.getBondCount(); nn++) {
                            MolBond ligBond = lig.getBond(nn);
                            if (ligBond.getType() == 2) {
                                
                                if (1 == searchOptions.getDoubleBondStereoMatchingMode()) {                                    
                                    int flags = ligBond.getFlags();
                                    if ((flags & 0x200) == 0 && (flags & 0x100) == 0) {
                                        continue;
                                    }

                                }

                                MolAtom ligLig = lig.getLigand(nn);
                                int ligLigIdx = molecule.indexOf(ligLig);
                                // not rnode, not dbl bond
                                if (ridx[ligLigIdx] <= 0) {
                                    for (int ida = 0; ida < ligLig.getBondCount(); ida++) {
                                        MolBond br = ligLig.getBond(ida);
                                        if (br.getType() == 1) {
                                            int otherIdx = molecule.indexOf(ligLig.getLigand(ida));
                                            int ctparity = molecule.getStereo2(idx, lidx, ligLigIdx, otherIdx);                                                                        
                                            if (RgSearchUtil.isRelevantCT(ctparity)) {
                                                int[] data = new int[5];
                                                data[0] = ctparity;
                                                data[1] = RgSearchUtil.getAtomID(molecule.getAtom(lidx));
                                                data[2] = RgSearchUtil.getAtomID(molecule.getAtom(ligLigIdx));
                                                // arm
                                                int arm = 0;
                                                MolAtom otherAtom = molecule.getAtom(otherIdx);
                                                if (otherAtom.getBondCount() > 1
                                                    && RgSearchUtil.getHighestLigand(molecule, otherIdx) == ligLigIdx) {
                                                    arm = 1;
                                                }
                                                data[4] = arm;

                                                if (ridx[otherIdx] > 0) {
                                                    data[3] = ridx[otherIdx];
                                                    node.reverseStereoConstraints.get(pos).add(data);
                                                } else {
                                                    data[3] = RgSearchUtil.getAtomID(molecule.getAtom(otherIdx));
                                                    node.stereoConstraints.get(pos).add(data);
                                                }
                                            }     
                                        }
                                    }
                                }
                            }
                        }
                    }
                }                
            }
            
        }

        rgnodes.add(node);
    }

    /**
     * @return true if the problem is simple, else false.
     * @throws SearchException on duplicate R-group definition
     */
    private boolean classifyCase() throws SearchException {
        searchType = RgSearchType.SIMPLE;
        // collect rgroup data
        rgroups = new RgGroup[maxRgroupId + 1];
        int rcount = rgMolecule.getRgroupCount();
        boolean usedRgroups = false;
        for (int i = 0; i < rcount; i++) {
            int rgroupId = rgMolecule.getRgroupId(i);
            if (hasRgroupId(rgroupId)) {
                usedRgroups = true;

                RgGroup rgroup = new RgGroup();

                // Collect global data
                final String occurrence = rgMolecule.getRlogicRange(i);
                final boolean restH = RgUtil.isRestH(rgMolecule, i);
                final int dependency = RgUtil.getDependency(rgMolecule, i);
                rgroup.occurrence = occurrence;
                rgroup.restH = restH;
                rgroup.dependency = dependency;
                if (!occurrence.equals(">0")
                        || restH || dependency > 0) {
                    searchType = RgSearchType.COMPLEX;
                }
                // end of global data collection
                //
                // collect alternative data
                int mcount = rgMolecule.getRgroupMemberCount(i);
                for (int j = 0; j < mcount; j++) {
                    Molecule rg = rgMolecule.getRgroupMember(i, j);
                    RgMember rgmember = new RgMember(rg.cloneMolecule());
                    rgroup.addMember(rgmember);
                }

                if (rgroups[rgroupId - 1] != null) {
                    throw new SearchException("Duplicate R-group definition.");
                }
                rgroups[rgroupId - 1] = rgroup;
            }
        }

        // count combinations
        MolAtom[] alist = rgMolecule.getAtomArray();
        for (int i = alist.length - 1; i >= 0; i--) {
            if (alist[i].getAtno() == MolAtom.RGROUP && isRgroupAttachment(rgMolecule, alist[i])) {
                int currentGroupId = alist[i].getRgroup();
                combinationCount *= rgroups[currentGroupId - 1].members.size();
            }
        }

        if (combinationCount > maxCombinations) {
            searchType = RgSearchType.COMPLEX;
        }
        
        if (!usedRgroups) {
            // no R-group definition is used by the root
            searchType = RgSearchType.ONLY_UNUSED;
        }
        
        return isSimpleCase();
    }

    private boolean hasRgroupId(int rId) {
        int count = rgnodes.size();
        for (int i = 0; i < count; i++) {
            if (rgnodes.get(i).rGroupNo == rId) {
                return true;
            }
        }
        return false;
    }    
    
    private ArrayList<MolAtom> collectStereoAtoms(Molecule molecule) {
        ArrayList<MolAtom> ret = new ArrayList<MolAtom>();
        stereoData = new ArrayList<int[]>();
        // collect the atoms with parity
        int atomcount = molecule.getAtomCount();
        for (int i = 0; i < atomcount; i++) {
            MolAtom atom = molecule.getAtom(i);
            int par = molecule.getLocalParity(i);
            int stype = getAtomStereo(atom, par);
            if (stype == 0x0) {
                continue;
            }
            boolean hasRNodeLigand = false;
            int nb = atom.getBondCount();
            int[] ligandIndexes = new int[4]; // index of ligand
            int[] sdata = new int[10]; // [0]: id-this, [i+1]: id-ligand, [5]: parity, [6]: sign, [7]: stype, [8]: gtype, [9]: gno
            for (int j = 0; j < nb; j++) {
                MolAtom ligand = atom.getLigand(j);
                int ligandAtno = ligand.getAtno();
                ligandIndexes[j] = molecule.indexOf(ligand);
                if (ligandAtno == MolAtom.RGROUP) { // R-group ligand
                    hasRNodeLigand = true;
                    // index of ligand
                    sdata[j + 1] = -findRgNodeIndex(ligandIndexes[j]);
                    // arm
                    if (molecule.getAtom(ligandIndexes[j]).getBondCount() > 1
                            && RgSearchUtil.getHighestLigand(molecule, ligandIndexes[j]) == i) {
                        sdata[j + 1] -= 1000;
                    }

                } else {
                    if (ligandAtno == 1) { // hidden H: index is last always
                        ligandIndexes[j] = Integer.MAX_VALUE;
                    }
                    sdata[j + 1] = RgSearchUtil.getAtomID(ligand);
                }
            }
            //
            if (hasRNodeLigand) {
                if (atom.getImplicitHcount() > 0) {
                    ligandIndexes[3] = Integer.MAX_VALUE; // max
                    sdata[4] = Integer.MAX_VALUE;
                }
                
                int sign = MolAtom.paritySign(ligandIndexes[0], ligandIndexes[1], ligandIndexes[2], ligandIndexes[3]);
                // create new data
                // remove up/down flags
                for (int nc = 0; nc < nb; nc++) {
                    MolBond mb = atom.getBond(nc);
                    int flag = mb.getFlags();
                    flag &= ~MolBond.UP;
                    flag &= ~MolBond.DOWN;
                    mb.setFlags(flag);
                }
                //
                sdata[5] = par;
                sdata[6] = sign;
                sdata[7] = stype;
                sdata[8] = atom.getStereoGroupType();
                sdata[9] = atom.getStereoGroupNumber();
                atom.setStereoGroupType(0);  

                sdata[0] = RgSearchUtil.getAtomID(atom);
                ret.add(atom);
                stereoData.add(sdata);
            }
        }
        return ret;
    }

    private int findRgNodeIndex(int atomIndex) {
        int count = rgnodes.size();
        for (int i = 0; i < count; i++) {
            if (rgnodes.get(i).index == atomIndex) {
                return i;
            }
        }
        return -1;
    }
    
    private static int getAtomStereo(MolAtom atom, int par) {
        switch (par) {
            case 1:  //TH1
            case 2:  //TH2
            case 5: //AL1
            case 6: //AL2
                return 32;
            case 3: // sptb
                int nb = atom.getBondCount();
                int i = 0;
                for (; i < nb; i++) {
                    if (atom.getBond(i).getStereo1(atom) == MolBond.WAVY) {
                        break;
                    }
                }
                if (i == nb) {
                    return 0;
                } else {
                    return 64;
                }

        }
        return 0x0;
    }  

    public RgSearchType getRgSearchType() {
        return searchType;
    }
    
    public boolean isSimpleCase() {
        return searchType == RgSearchType.SIMPLE;
    }

    /**
     * Not defined if only unused R-group definitions are given.
     * Convert query atom ids to root atom ids.
     * @return mapping of query atoms to the query without the R-groups.
     */
    public int[] getQuery2RootMap() {
        if (searchType == RgSearchType.ONLY_UNUSED) {
            throw new IllegalArgumentException("Query 2 root map not defined for only unused R-group definitions.");
        }
        return query2RootMap;
    }    
    
    /**
     * Is the query a simple RG. query with explicit H.
     * @return the queryHasExplicitH
     */
    public boolean hasExplicitH() {
        return queryHasExplicitH;
    }

    /**
     * @param queryHasExplicitH the queryHasExplicitH to set
     */
    public void setQueryHasExplicitH(boolean queryHasExplicitH) {
        this.queryHasExplicitH = queryHasExplicitH;
    }

    /**
     * Collected only for the complex search case, else null.
     * 
     * @return the nonChiral
     */
    public IntVector getChiralAtomIndices() {
        return nonChiral;
    }

    /**
     * Get the maximum R-group ID.
     * @return max RGroup id
     */
    public int getMaxRGroupId() {
        return maxRgroupId;
    }

    /**
     * @return the rgnodes
     */
    public ArrayList<RgNode> getRgnodes() {
        return rgnodes;
    }

    /**
     * @return true if no R-group definition is used by the root
     */
    public boolean hasUnusedRGroupsOnly() {
        return searchType == RgSearchType.ONLY_UNUSED;
    }

    /**
     * Stereo data of the root atoms with a parity and R-atom ligands, one
     * <code>int[10]</code> per atom: [0] id of the atom, [1..4] ids of the ligands (R-nodes as
     * <code>-index</code>, <code>-1000</code> added for the second arm, <code>MAX_VALUE</code> for H),
     * [5] parity, [6] sign, [7] stereo type, [8] stereo group type, [9] stereo group number.
     *
     * @return the stereo data, null if not collected
     */
    public List<int[]> getChirality() {
        return stereoData;
    }

    /**
     * @return the root without its R-atoms; its atoms carry rgsearch IDs
     */
    public Molecule getRoot() {
        return rootMolecule;
    }

    /**
     * @return the root with its R-atoms (R-node indexes refer to it)
     */
    public Molecule getQuery() {
        return queryMolecule;
    }

    /**
     * @return the root with its R-atoms, same as {@link #getQuery()}
     */
    public Molecule getOriginalQuery() {
        return queryMolecule;
    }

    /**
     * @return the R-group definitions indexed by R-group number - 1 (null for unused numbers)
     */
    public RgGroup[] getRgroups() {
        return rgroups;
    }

    /**
     * Free bond counts of the root atoms with an "as drawn" substitution count query,
     * indexed by rgsearch ID - 1; 0 elsewhere.
     *
     * @return the counts
     */
    public int[] getSCounts() {
        return freeBondCounts;
    }

    private void countFreeBonds() {
        int acount = rootMolecule.getAtomCount();
        for (int i = 0; i < acount; i++) {
            MolAtom atom = rootMolecule.getAtom(i);
            int rnodeLigandCount = RgSearchUtil.getRNodeLigandsCount(atom);
            if (rnodeLigandCount == 0) {
                continue;
            }
            int flag = atom.getQPropAsInt("s");
            if (flag == -2) {
                atom.setQProp("s", -1);
                int freebonds = atom.getBondCount() - atom.getExplicitHcount() - rnodeLigandCount;
                freeBondCounts[RgSearchUtil.getAtomID(atom) - 1] = freebonds;
            }
        }
    }    
    
}
