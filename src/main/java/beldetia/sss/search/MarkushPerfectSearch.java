/*
 * Runs a duplicate (perfect) search between Markush structures. For each side it clones the
 * original input, turns multicenter atoms into attachment-style bonds and flattens the R-group
 * structure into one graph union, which the underlying search receives as its input layer. An
 * extra comparator then requires matched atoms to agree on R-group membership, repeating-unit
 * Sgroup membership, maximum repetitions and attachment orders. It builds its per-atom tables from
 * the outer queryInput/queryClone and targetInput/targetClone fields, so the mol stack setters
 * must run before the comparator's setQuery and setTarget. When both sides are R-group molecules
 * and either graph is large, the search skips the union and compares the root and each R-group
 * member pair with a non-Markush search.
 */
package beldetia.sss.search;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.util.MolImportUtil;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Duplicate search for Markush structures. <BR>
 * Large R-group structures are compared R-group member by R-group member.
 */
class MarkushPerfectSearch extends StructureSearch {
    /**
     * Keeps per-atom tables for both sides, indexed by original atom index rather than by the
     * searcher's internal index; compareAtoms converts indexes before reading them.
     */
    private class MarkushPerfectComparator extends MolComparator {
        int[] queryRgroupIds = null;
        int[] targetRgroupIds = null;
        String[] querySgroupKeys = null;
        String[] targetSgroupKeys = null;
        int[][] queryAttachmentOrders = null;
        int[][] targetAttachmentOrders = null;


        /**
         * Rejects on the first differing property, in this order: R-group id, Sgroup key, maximum
         * repetitions, attachment order.
         */
        public boolean compareAtoms(int qAtomIndex, int tAtomIndex) {
            qAtomIndex = getOrigQueryAtom(qAtomIndex);
            tAtomIndex = getOrigTargetAtom(tAtomIndex);

            //different or the same R group
            if (queryRgroupIds[qAtomIndex] != targetRgroupIds[tAtomIndex]) {
                return false;
            }

            //same sgroup connectivity
            if (!querySgroupKeys[qAtomIndex].equalsIgnoreCase(targetSgroupKeys[tAtomIndex])) {
                //an empty key means that the atom is in no repeating unit sgroup
                return false;
            }


            MolAtom qAtom = queryData.atoms[qAtomIndex];
            MolAtom tAtom = atoms[tAtomIndex];

            if (qAtom.getMaxRepetitions() != tAtom.getMaxRepetitions()) {
                return false;
            }

            //attachment points should be in the same order on both sides
            return sameAttachmentOrders(qAtomIndex, tAtomIndex);
        }

        /**
         * Two missing tables count as equal, while one missing table counts as different.
         * Otherwise the two orders must have the same length and the same value at every position,
         * so [1,2] against [2,1] fails.
         */
        private boolean sameAttachmentOrders(int qAtomIndex, int tAtomIndex) {
            if (queryAttachmentOrders == null || targetAttachmentOrders == null) {
                return queryAttachmentOrders == targetAttachmentOrders;
            }

            int[] qAttOrder = queryAttachmentOrders[qAtomIndex];
            int[] tAttOrder = targetAttachmentOrders[tAtomIndex];
            if (qAttOrder.length != tAttOrder.length) {
                return false;
            }
            for (int i = 0; i < qAttOrder.length; i++) {
                if (qAttOrder[i] != tAttOrder[i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Setting the query.
         * @param q the query molecule
         */
        public void setQuery(Molecule q) {
            // The superclass stores q first; the three tables are then sized by q's atom count but
            // filled from the outer searcher's query fields.
            super.setQuery(q);
            queryRgroupIds = getRgroupIds(queryInput, q.getAtomCount());
            querySgroupKeys = getSgroupKeys(queryClone, q.getAtomCount());
            queryAttachmentOrders = getAttachmentOrders(queryInput, q.getAtomCount());
        }

        public void setTarget(Molecule t) {
            super.setTarget(t);
            // A null target keeps the tables built for the previous target.
            if (t != null) {
                targetRgroupIds = getRgroupIds(targetInput, t.getAtomCount());
                targetSgroupKeys = getSgroupKeys(targetClone, t.getAtomCount());
                targetAttachmentOrders = getAttachmentOrders(targetInput, t.getAtomCount());
            }
        }

        /**
         * Reads one attachment-order array per atom from the input molecule, in atom index order.
         */
        private int[][] getAttachmentOrders(Molecule input, int atomCount) {
            int[][] attachmentOrders = new int[atomCount][];
            for (int i=0; i<atomCount; i++) {
                attachmentOrders[i] = MolImportUtil.getAttachmentOrders(input.getAtom(i));
            }
            return attachmentOrders;
        }

        /**
         * Lays ids out root first, then each member in R-group and member index order. Index k
         * therefore matches atom k only when the graph union lists its atoms in that same order.
         * Example: a 5-atom root and R-group id 1 with members of 2 and 3 atoms give positions 0-4
         * = -2 and positions 5-9 = 1.
         */
        private int[] getRgroupIds(Molecule query, int qAtomCount) {
            int[] qRgroupIds = new int[qAtomCount];
            int qOffset = 0;
            Molecule root = (query instanceof RgMolecule) ? ((RgMolecule) query).getRoot() : query;
            //root atoms are marked with -2
            qOffset += fillRgroupIds(qRgroupIds, root, qOffset, -2);
            if (query instanceof RgMolecule) {
                RgMolecule rgMol = (RgMolecule) query;
                int rgCount = rgMol.getRgroupCount();
                for (int rgInd = 0; rgInd < rgCount; rgInd++) {
                    int rId = rgMol.getRgroupId(rgInd);
                    int memCount = rgMol.getRgroupMemberCount(rgInd);
                    for (int memInd = 0; memInd < memCount; memInd++) {

                        Molecule mem = rgMol.getRgroupMember(rgInd, memInd);
                        int memAtomCount = fillRgroupIds(qRgroupIds, mem, qOffset, rId);
                        qOffset += memAtomCount;
                    }
                }
            }
            return qRgroupIds;
        }

        /**
         * Returns the number of atoms written so the caller can advance its offset past this
         * block.
         */
        private int fillRgroupIds(int[] rgroupIds, Molecule mol, int offset, int id) {
            int atomCount = mol.getAtomCount();
            for (int i = 0; i < atomCount; i++) {
                rgroupIds[offset + i] = id;
            }
            return atomCount;
        }

        /**
         * Builds a key for each atom from every non-polymer repeating-unit Sgroup that contains
         * it, each entry being subscript followed by connectivity. Entries are sorted so Sgroup
         * order does not matter, and their count is appended. Example: entries "Xy" and "Ab" give
         * "AbXy2".
         */
        private String[] getSgroupKeys(Molecule mol, int atomCount) {
            String[] sgroupKeys = new String[atomCount];

            ArrayList sgroupList = new ArrayList();
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sg = mol.getSgroup(i);
                if ((sg instanceof RepeatingUnitSgroup) && !PolymerUtil.isPolymerSgroup(sg)) {
                    sgroupList.add(mol.getSgroup(i));
                }
            }
            Sgroup[] sgroups = new Sgroup[sgroupList.size()];
            sgroupList.toArray(sgroups);


            for (int j = 0; j < atomCount; j++) {
                MolAtom a = mol.getAtom(j);
                ArrayList sgOfAtom = new ArrayList();
                for (int i = 0; i < sgroups.length; i++) {
                    if (sgroups[i].hasAtom(a)) {
                        sgOfAtom.add(sgroups[i].getSubscript() + sgroups[i].getConnectivity());
                    }
                }
                sgroupKeys[j] = "";
                if (sgOfAtom.size() > 0) {
                    Collections.sort(sgOfAtom);
                    for (int i = 0; i < sgOfAtom.size(); i++) {
                        sgroupKeys[j] += sgOfAtom.get(i);
                    }
                    sgroupKeys[j] += sgOfAtom.size();
                }
            }
            return sgroupKeys;
        }

    }

    /**
     * Working copy of the target; multicenter atoms are converted in place and Sgroups are
     * ungrouped before the graph union is taken.
     */
    private Molecule targetInput = null; //for keeping markushes
    /**
     * Copy of the target taken before conversion, so it still holds the repeating-unit Sgroups
     * read by getSgroupKeys.
     */
    private Molecule targetClone = null;
    private MoleculeGraph targetGraph;

    private Molecule queryInput = null;
    private Molecule queryClone = null;
    private MoleculeGraph queryGraph;

    Logger logger = Logger.getLogger(MarkushPerfectSearch.class.getName());
    /**
     * Alias given to each converted multicenter pseudo atom.
     */
    final String multicenterAlias = "multipos_multicenter";

    /**
     * Setting the target for the underlying search
     * @param mst the target
     */
    protected void reallySetTargetMolStack(MolStack mst) {
        // Clones the layer so that homology deconversion and the later in-place conversion leave
        // the stack's original layer untouched.
        Molecule mtarget = mst.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        if (mtarget != null) {
            mtarget = mtarget.cloneMolecule();
            HomologyConversionUtil.deconvertHomologies(mtarget, true);
        }
        // Must be assigned before prepareTransformation, which reads this field.
        this.targetInput = mtarget;
        prepareTransformation(false);
        Molecule searcherInput = null;
        if (mtarget != null) {
            targetInput.ungroupSgroups(0);
            targetGraph = mtarget.getGraphUnion();
            searcherInput = graphToMolecule(targetGraph);
        }
        // A missing target puts a null searcher input layer on the stack.
        mst.addLayer(MolStack.LayerName.SEARCHER_INPUT, searcherInput);

        super.reallySetTargetMolStack(mst);
    }

    private Molecule graphToMolecule(MoleculeGraph mg) {
        Molecule m = new Molecule();
        mg.clonecopy(m);
        return m;
    }


    /**
     * Setting the query for the underlying search
     */
    protected void reallySetQueryMolStack(MolStack mst) {
        // Same steps as for the target, but the query is expected to be present.
        Molecule mquery = mst.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        if (mquery != null) {
            mquery = mquery.cloneMolecule();
            HomologyConversionUtil.deconvertHomologies(mquery, true);
        }
        this.queryInput = mquery;
        prepareTransformation(true);
        queryInput.ungroupSgroups(0);
        queryGraph = mquery.getGraphUnion();

        Molecule qClone = graphToMolecule(queryGraph);
        mst.addLayer( 
        		MolStack.LayerName.SEARCHER_INPUT, qClone);
        // The searcher's query data is pointed at the same flattened copy that goes on the stack.
        queryData.molecule = qClone;

        super.reallySetQueryMolStack(mst);
    }

    /**
     * Initializes hydrogen handling with special hydrogens only.
     */
    protected void selectInitMode() {
        StructureSearch.HydrogenInitMode sim = StructureSearch.HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY;
        setInitMode(sim);
        // The indicator is detached only for the duration of the query data's own setInitMode call
        // and then restored, so the same indicator object is in place afterwards.
        InitializationIndicator save = queryData.initIndicator;
        queryData.initIndicator = null;
        queryData.setInitMode(sim);
        queryData.initIndicator = save;
    }

    protected void selectStereoModel() {
        MolSearchOptions mso = getSearchOptions();
        // Only the default model is replaced; a stereo model chosen explicitly is kept.
        if (mso.getStereoModel() == SearchConstants.STEREO_MODEL_DEFAULT) {
            mso.setStereoModel(SearchConstants.STEREO_MODEL_LOCAL);
        }
    }

    protected void createMolComparators() {
        // The Markush comparator is added on top of the standard comparators.
        super.createMolComparators();
        addComparator(new MarkushPerfectComparator());
    }

    protected void initSearch() throws SearchException {
        // Set before the superclass initialises, so initialisation already sees the query order
        // fixed.
        searchOptions.setKeepQueryOrder(true);
        super.initSearch();
    }


    /**
     * The clone is taken before conversion so it keeps the unconverted atoms and Sgroups.
     * Conversion works on the input, which later feeds the graph union. For an R-group molecule,
     * the root and each member are converted one at a time.
     */
    private void prepareTransformation(boolean query) {
        //clones the molecules and save it in itself
        //transforms the multicenter atoms to attachment points
        if (query) {
            queryClone = queryInput.cloneMolecule();
        } else if (targetInput == null) {
            targetClone = null;
            return;
        } else {
            targetClone = targetInput.cloneMolecule();
        }

        Molecule origMol = query ? queryInput : targetInput;
        boolean wasTransformed = false;
        if (origMol instanceof RgMolecule) {
            RgMolecule tRgMol = (RgMolecule)origMol;
            wasTransformed |= convertMulticenterAtoms(tRgMol.getRoot());
            for (int i = 0; i < tRgMol.getRgroupCount(); i++) {
                for (int j = 0; j < tRgMol.getRgroupMemberCount(i); j++) {
                    wasTransformed |= convertMulticenterAtoms(tRgMol.getRgroupMember(i, j));
                }
            }
        } else {
            wasTransformed = convertMulticenterAtoms(origMol);
        }
    }

    /**
     * Each multicenter atom becomes a pseudo atom carrying the alias. If it has a bond of type 9,
     * the atom across the last such bond gets type-9 bonds to every atom of the containing
     * multicenter Sgroup, and the pseudo atom is removed. Otherwise the pseudo atom itself gets
     * single bonds to them. Example: no type-9 bond and a 3-atom Sgroup give three new single
     * bonds.
     */
    private boolean convertMulticenterAtoms(Molecule m) {
        boolean wasTransformed = false;
        // The bound is re-read on every pass because atoms can be removed inside the loop.
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 137) {
                //this is a multicenter atom, atno 137
                wasTransformed = true;
                a.setAtno(MolAtom.PSEUDO);

                a.setAliasstr(multicenterAlias);

                boolean removeAtom = false;
                MolAtom attachedAttPointAtom = a;

                //the surrounding atoms get a bond of type 9 if the multicenter atom has one,
                //a single bond otherwise
                int attachmentBondOrder = 1;

                for (int attBondIndex = 0; attBondIndex < a.getBondCount(); attBondIndex++) {
                    if (a.getBond(attBondIndex).getType() == 9) {
                        removeAtom = true;
                        attachedAttPointAtom = a.getBond(attBondIndex).getOtherAtom(a);
                        attachmentBondOrder = 9;
                    }
                }

                MulticenterSgroup mcSgroup = m.findContainingMulticenterSgroup(a);
                for (int surroundingIndex = 0; surroundingIndex < mcSgroup.getAtomCount(); surroundingIndex++) {
                    MolAtom surrounded = mcSgroup.getAtom(surroundingIndex);
                    MolBond bond = new MolBond(attachedAttPointAtom, surrounded, attachmentBondOrder);
                    m.add(bond);
                }
                if (removeAtom) {
                    m.removeAtom(a);
                    // Removal shifts the next atom into slot i, so the index steps back to avoid
                    // skipping it.
                    i--;
                }
            }
        }
        return wasTransformed;
    }

    protected SearchHit findFirst0() throws SearchException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Markush duplicate search started.");
        }
        // Only large Markush pairs take the memberwise route; every other pair goes through the
        // flattened-graph search.
        if (isLargeMarkushPair()) {

            return findMemberwiseHit();        
        }
        return super.findFirst0();

    }

    /**
     * Both query and target are Markush.
     * Checks the root, then each R-group member.
     *
     * @return the root hit if a duplicate exists, null otherwise
     */
    private SearchHit findMemberwiseHit() throws SearchException {
        // One inner search is reused for the root and for every member pair by resetting its query
        // and target.
        BaseMolSearch nonMarkushSearch = createNonMarkushSearch();
        SearchHit hit = null;

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Large search started.");
        }
        Molecule queryRootWithoutFixH = null;
        Molecule targetRootWithoutFixH = null;
        if ((queryInput instanceof RgMolecule) && (targetInput instanceof RgMolecule)) {
            RgMolecule queryRgMol = (RgMolecule) queryInput;
            RgMolecule targetRgMol = (RgMolecule) targetInput;
            // Differing R-group counts, ids or member counts end the search with no hit before any
            // matching is attempted.
            if (!sameRgroupStructure(queryRgMol, targetRgMol)) {
                return null;
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Checking root hit.");
            }
            nonMarkushSearch.setQuery(queryRgMol.getRoot());
            nonMarkushSearch.setTarget(targetRgMol.getRoot());
            hit = nonMarkushSearch.findFirstHit();
            // A missing root match ends the search at once, so the members are not examined.
            if (hit == null) {
                return null;
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Root has been hit.");
            }

            int rgCount = queryRgMol.getRgroupCount();
            for (int  rgInd= 0; rgInd < rgCount; rgInd++) {
                int rgMemberCount = queryRgMol.getRgroupMemberCount(rgInd);
                // Members are paired by index, so equal members listed in a different order on the
                // two sides do not match.
                for (int memberInd = 0; memberInd < rgMemberCount; memberInd++) {
                    nonMarkushSearch.setQuery(queryRgMol.getRgroupMember(rgInd, memberInd));
                    nonMarkushSearch.setTarget(targetRgMol.getRgroupMember(rgInd, memberInd));
                    if (nonMarkushSearch.findFirstHit() == null) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("rgInd: " + rgInd + " memberInd: " + memberInd + " is not matching.");
                            if (logger.isLoggable(Level.FINEST)) {
                                try {
                                    logger.finest("Query\n: " + MolExporter.exportToFormat(queryRgMol.getRgroupMember(rgInd, memberInd), "mrv"));
                                    logger.finest("Target\n: " + MolExporter.exportToFormat(targetRgMol.getRgroupMember(rgInd, memberInd), "mrv"));
                                } catch (IOException e) {
                                    logger.finest(e.toString());
                                }

                            }
                        }
                        // One non-matching member pair rejects the whole pair; when all pairs
                        // match, the root hit is returned.
                        return null;
                    } else {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.finest("rgInd: " + rgInd + " memberInd: " + memberInd + " is matching.");
                        }
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("Search can not handle non Rgroup molecules above size: " + 1000);
        }
        return hit;
    }

    //assumes that the two molecules are Rgroup molecules
    private boolean sameRgroupStructure(RgMolecule q, RgMolecule t) {
        // Compares R-group by R-group at the same index, checking member count and id; member
        // contents are left to findMemberwiseHit.
        if (q.getRgroupCount() != t.getRgroupCount()) {
            return false;
        } else {
            int rgCount = q.getRgroupCount();
            for (int rgInd = 0; rgInd < rgCount; rgInd++) {
                if (q.getRgroupMemberCount(rgInd) != t.getRgroupMemberCount(rgInd) ||
                    q.getRgroupId(rgInd) != t.getRgroupId(rgInd)) {
                    return false;
                }
            }
        }
        return true;
    }

    private BaseMolSearch createNonMarkushSearch() throws SearchException {
        MolSearchOptions mso = getSearchOptions();
        // Markush handling is switched off on the options returned by getSearchOptions before the
        // inner search is built from them.
        mso.setMarkushEnabled(false);
        return new BaseMolSearch(mso);
    }

    private boolean isLargeMarkushPair() {
        // Both casts run only after the instanceof checks; each side also needs at least one
        // R-group.
        return ((targetInput instanceof RgMolecule) && (queryInput instanceof RgMolecule)
                && ((RgMolecule) targetInput).getRgroupCount() != 0
                && ((RgMolecule) queryInput).getRgroupCount() != 0
                && (targetGraph.isLargeMolecule() || queryGraph.isLargeMolecule()));
    }


    protected void createMoleculeMatchers() {
        // The list is replaced by the extra matchers alone, and each matcher is bound to this
        // searcher.
        this.matcherList = new MatcherList();
        matcherList.addAll(extraMatchers);
        for (MoleculeMatcher matcher : matcherList) {
            matcher.setSearcher(this);
        }

    }


}
