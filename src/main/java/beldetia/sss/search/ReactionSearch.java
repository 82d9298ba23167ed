package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches reaction queries in reaction targets. Loaded by {@link SearchPortal} through
 * reflection. It takes its query and target from the <code>SEARCHER_ORIG_INPUT</code> layers.
 * Each role is searched in the same role of the target (reactants in reactants, products in products,
 * agents in agents) by a {@link StructureSearch} with the options and matchers of this searcher; a hit
 * combines one hit of each role. A target that is no reaction gives no hit. Hits are indexed by the atom
 * indexes of the reaction graphs (reactants, then products, then agents) on both sides.
 */
public class ReactionSearch extends ExtendedSearcherBase {

    private Molecule query = null;
    private Molecule target = null;
    private MolStack queryStack = null;
    private MolStack targetStack = null;
    private final List<MoleculeMatcher> matchers = new ArrayList<MoleculeMatcher>();

    /** The searchers of the roles the query has atoms in, null before the search and after the last hit. */
    private StructureSearch[] searchers = null;
    /** The first query and target atom index of each searched role in the reaction graphs. */
    private int[] queryOffsets;
    private int[] targetOffsets;
    /** The current hit of each searched role. */
    private SearchHit[] roleHits;
    private volatile boolean stopping = false;

    @Override
    public Molecule getQuery() {
        return query;
    }

    @Override
    public Molecule getTarget() {
        return target;
    }

    @Override
    public void setQueryMolStack(MolStack stack) {
        queryStack = stack;
        query = stack.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        searchers = null;
    }

    @Override
    public void setTargetMolStack(MolStack stack) {
        targetStack = stack;
        target = stack.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        searchers = null;
    }

    /**
     * Adds a matcher; each role searcher gets a new one of its class (a pre-match matcher: one with the
     * pairs of the role, in role numbering).
     */
    @Override
    public void addMatcher(MoleculeMatcher matcher) {
        matchers.add(matcher);
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        stopping = false;
        checkTimeLimit();
        searchers = createSearchers();
        return search(false);
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        return search(true);
    }

    /**
     * Stops execution.
     */
    @Override
    public void stop() {
        stopping = true;
        StructureSearch[] current = searchers;
        if (current != null) {
            for (StructureSearch s : current) {
                s.stop();
            }
        }
    }

    /**
     * Advances the role hits like an odometer, the last role fastest.
     *
     * @param next true to step from the current combination, false to start with the first hits
     * @return the combined hit, null if there is no more
     */
    private SearchHit search(boolean next) throws SearchException {
        if (searchers == null) {
            return null;
        }
        int k = next ? searchers.length - 1 : 0;
        while (k >= 0 && !stopping) {
            checkTimeLimit();
            if (next) {
                bindComparators(searchers[k]);
            }
            SearchHit hit = next ? searchers[k].findNextHit() : searchers[k].findFirstHit();
            if (hit == null) {
                k--;
                next = true;
            } else if (k == searchers.length - 1) {
                roleHits[k] = hit;
                return combine();
            } else {
                roleHits[k] = hit;
                k++;
                next = false;
            }
        }
        searchers = null;
        return null;
    }

    /**
     * Binds the comparators of the options back to a role searcher that goes on: every role searcher holds the same
     * ones, and each binds them to itself when it starts.
     */
    private static void bindComparators(StructureSearch s) {
        for (MolComparator c : s.searchOptions.getUserComparators()) {
            c.initAll(s.queryData.getTarget(), s.getTarget(), s);
        }
    }

    /** Puts the role hits together in reaction graph numbering. */
    private SearchHit combine() {
        int[][] result = new int[query.getGraphUnion().getAtomCount()][];
        for (int k = 0; k < roleHits.length; k++) {
            int[][] groupHit = roleHits[k].getGroupHit();
            for (int i = 0; i < groupHit.length; i++) {
                int[] atoms = new int[groupHit[i].length];
                for (int j = 0; j < atoms.length; j++) {
                    atoms[j] = shift(groupHit[i][j], targetOffsets[k], searchers[k].getInputAtomCount());
                }
                result[queryOffsets[k] + i] = atoms;
            }
        }
        return new SearchHit(result);
    }

    /**
     * Moves a role hit value to reaction numbering: atom indexes and the implicit hydrogens of an atom
     * (-index, {@link Integer#MIN_VALUE} for atom 0) are shifted, other codes kept.
     */
    private static int shift(int value, int offset, int roleAtomCount) {
        if (value >= 0) {
            return value + offset;
        } else if (value == Integer.MIN_VALUE) {
            return offset == 0 ? value : -offset;
        } else if (-value < roleAtomCount) {
            return value - offset;
        }
        return value;
    }

    /**
     * Creates a searcher for each role of the query with atoms.
     *
     * @return the searchers, null if the target is no reaction or a role cannot match
     */
    private StructureSearch[] createSearchers() throws SearchException {
        if (!(target instanceof RxnMolecule)) {
            return null;
        }
        RxnMolecule q = (RxnMolecule) query;
        RxnMolecule t = (RxnMolecule) target;
        MoleculeGraph[][] queryRoles = {q.getReactants(), q.getProducts(), q.getAgents()};
        MoleculeGraph[][] targetRoles = {t.getReactants(), t.getProducts(), t.getAgents()};
        int searchType = searchOptions.getSearchType();
        List<StructureSearch> list = new ArrayList<StructureSearch>();
        IntVector qOffsets = new IntVector();
        IntVector tOffsets = new IntVector();
        int qOff = 0;
        int tOff = 0;
        for (int r = 0; r < 3; r++) {
            Molecule qRole = roleMolecule(queryRoles[r], query.getDim());
            Molecule tRole = roleMolecule(targetRoles[r], target.getDim());
            int qn = qRole.getAtomCount();
            int tn = tRole.getAtomCount();
            if (qn == 0 && tn > 0 && (searchType == SearchConstants.FULL || searchType == SearchConstants.DUPLICATE)) {
                return null;
            }
            if (qn > 0) {
                if (tn == 0) {
                    return null;
                }
                StructureSearch s = new StructureSearch();
                s.setSearchOptions(searchOptions);
                s.setTimeLimit(timeLimit);
                for (MoleculeMatcher m : matchers) {
                    MoleculeMatcher rm = roleMatcher(m, qOff, qn, tOff, tn);
                    if (rm == null) {
                        return null;
                    }
                    s.addMatcher(rm);
                }
                if (searchOptions.getStereoSearchType() != SearchConstants.STEREO_IGNORE && !searchOptions.isIgnoreTetrahedralStereo()) {
                    s.addMatcher(new TetrahedralMatcher());
                }
                s.setQueryMolStack(roleStack(queryStack, qRole, qOff));
                s.setTargetMolStack(roleStack(targetStack, tRole, tOff));
                list.add(s);
                qOffsets.add(qOff);
                tOffsets.add(tOff);
            }
            qOff += qn;
            tOff += tn;
        }
        queryOffsets = qOffsets.toArray();
        targetOffsets = tOffsets.toArray();
        roleHits = new SearchHit[list.size()];
        return list.toArray(new StructureSearch[list.size()]);
    }

    /**
     * A molecule of copies of the components of a role, atoms in component order; the atoms of a component with the
     * chiral flag that are in no stereo group are put into the absolute group.
     */
    private static Molecule roleMolecule(MoleculeGraph[] components, int dim) {
        Molecule m = new Molecule();
        for (MoleculeGraph c : components) {
            Molecule copy = ((Molecule) c).cloneMolecule();
            for (int i = 0; i < copy.getAtomCount() && copy.isAbsStereo(); i++) {
                if (copy.getAtom(i).getStereoGroupType() == 0) {
                    copy.getAtom(i).setStereoGroupType(1);
                }
            }
            m.fuse(copy);
        }
        m.setDim(dim);
        return m;
    }

    /**
     * The layers of a role for its searcher: the role molecule, with the excluded atoms of the reaction
     * that fall into the role.
     */
    private static MolStack roleStack(MolStack stack, Molecule role, int offset) {
        MolStack roleStack = new MolStack(role, MolStack.LayerName.BASEMOLSEARCH_INPUT);
        Object junk = stack.getJunk(MolStack.HauledLabel.EXCLUDE_LIST);
        if (junk instanceof int[] && stack.isLayerDefined(MolStack.LayerName.BASEMOLSEARCH_INPUT)) {
            int[] excluded = stack.getIndexes(MolStack.LayerName.BASEMOLSEARCH_INPUT,
                    MolStack.LayerName.SEARCHER_ORIG_INPUT, (int[]) junk);
            IntVector inRole = new IntVector();
            for (int i : excluded) {
                if (i >= offset && i < offset + role.getAtomCount()) {
                    inRole.add(i - offset);
                }
            }
            roleStack.addJunk(MolStack.HauledLabel.EXCLUDE_LIST, inRole.toArray());
        }
        roleStack.amendLayer(MolStack.LayerName.TRANSFORMED);
        return roleStack;
    }

    /**
     * A matcher for a role searcher: a new one of the same class; for a pre-match matcher one holding the
     * pairs whose query atom is in the role.
     *
     * @return the matcher, null if a pair maps a query atom of the role outside the target role
     */
    private static MoleculeMatcher roleMatcher(MoleculeMatcher m, int qOff, int qn, int tOff, int tn)
            throws SearchException {
        if (m instanceof PreMatchMatcher) {
            PreMatchMatcher pre = (PreMatchMatcher) m;
            PreMatchMatcher result = new PreMatchMatcher();
            int[] qAtoms = pre.getQueryAtoms();
            int[] tAtoms = pre.getTargetAtoms();
            for (int i = 0; i < qAtoms.length; i++) {
                if (qAtoms[i] >= qOff && qAtoms[i] < qOff + qn) {
                    if (tAtoms[i] < tOff || tAtoms[i] >= tOff + tn) {
                        return null;
                    }
                    result.addMatch(qAtoms[i] - qOff, tAtoms[i] - tOff);
                }
            }
            return result;
        }
        try {
            return m.getClass().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SearchException("Reaction search: cannot create " + m.getClass().getName(), e);
        }
    }
}
