package beldetia.sss.search;

import static beldetia.sss.search.Searches.hits;
import static beldetia.sss.search.Searches.matches;
import static beldetia.sss.search.Searches.mol;
import static beldetia.sss.search.Searches.pipeline;
import static beldetia.sss.search.Searches.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.pipeline.BaseMolSearchPipelineElement;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.transformers.Aromatizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class PlainSearchTest {

    private static final int MIN = Integer.MIN_VALUE;
    private static final SearchSettings.SearchHitMode HITS = SearchSettings.SearchHitMode.HITS;

    private static String found(int type, String query, String target) throws Exception {
        return str(hits(new MolSearchOptions(type), mol(query), mol(target)));
    }

    private static String found(BaseMolSearchPipelineElement pipeline) throws Exception {
        return str(hits(pipeline));
    }

    private static String str(List<int[]> hits) {
        List<String> res = new ArrayList<String>();
        for (int[] h : hits) {
            res.add(Arrays.toString(h));
        }
        return res.toString();
    }

    /** The target atom sets of the hits, sorted. */
    private static String atomSets(String query, String target) throws Exception {
        List<String> res = new ArrayList<String>();
        for (int[] h : hits(new MolSearchOptions(2), mol(query), mol(target))) {
            TreeSet<Integer> set = new TreeSet<Integer>();
            for (int t : h) {
                set.add(t);
            }
            res.add(set.toString());
        }
        return res.toString();
    }

    @Test
    public void substructureSearch() throws Exception {
        assertEquals("[[1, 0], [2, 3]]", found(2, "CO", "OCCO"));
        assertFalse(matches(2, "CN", "OCCO"));
    }

    @Test
    public void fullSearch() throws Exception {
        assertEquals("[[2, 1, 0]]", found(4, "CCO", "OCC"));
        assertFalse(matches(4, "CCO", "CCCO"));
        assertFalse(matches(4, "CCO", "CCO.C"));
    }

    @Test
    public void fullFragmentSearch() throws Exception {
        assertEquals("[[6, 7, 8]]", found(7, "CCO", "c1ccccc1.CCO"));
        assertFalse(matches(7, "CCO", "CCCO.C"));
    }

    @Test
    public void duplicateSearch() throws Exception {
        assertTrue(matches(5, "CCO", "OCC"));
        assertTrue(matches(4, "CC", "[13CH3]C"));
        assertFalse(matches(5, "CC", "[13CH3]C"));
        assertFalse(matches(5, "CCO", "CC[O-]"));
    }

    @Test
    public void aLoneQueryHydrogenIsNoHydrogenOfATargetAtomInFullSearches() throws Exception {
        for (int type : new int[] {4, 5, 7}) {
            assertFalse("type " + type, matches(type, "[H].O", "O"));
            assertTrue("type " + type, matches(type, "[H]O[H]", "O"));
        }
        assertFalse(matches(7, "[H]", "C"));
    }

    @Test
    public void aLoneTargetHydrogenOrH2NeedsAQueryAtomInFullSearches() throws Exception {
        for (int type : new int[] {4, 5}) {
            assertFalse("type " + type, matches(type, "O", "[H].O"));
            assertFalse("type " + type, matches(type, "CO", "[H][H].CO"));
            assertTrue("type " + type, matches(type, "O", "[H]O"));
        }
        assertFalse(matches(7, "[H]", "[H][H]"));
        assertTrue(matches(7, "CO", "[H][H].CO"));
    }

    @Test
    public void superstructureSearch() throws Exception {
        // the hit is indexed by the target atoms and holds query atoms
        assertEquals("[[1, 2]]", found(6, "CCO", "CO"));
        assertFalse(matches(6, "CO", "CCO"));
    }

    @Test
    public void searchTypesOneAndThreeAreRejected() throws Exception {
        for (int type : new int[] {1, 3}) {
            try {
                matches(type, "C", "C");
                fail("search type " + type + " accepted");
            } catch (IllegalArgumentException expected) {
                // rejected as an unknown search type
            }
        }
    }

    @Test
    public void hydrogensAreReportedAsTargetHydrogens() throws Exception {
        assertEquals("[[-2, 2, 1]]", found(2, "[H]OC", "CCO"));
        assertEquals("[[0, 1, 2]]", found(2, "[H]OC", "[H]OCC"));
        assertEquals("[[0, 1, -1, 2]]", found(2, "[H]C([H])=O", "[H]C=O"));
        // two explicit hydrogens of one query atom, implicit in the target; on atom 0 they are MIN_VALUE
        assertEquals("[[-1, 1, -1, 0]]", found(2, "[H]C([H])O", "OC"));
        assertEquals("[[0, " + MIN + ", " + MIN + "]]", found(2, "C([H])([H])", "CO"));
        // swapped: an implicit hydrogen of the superstructure query on its atom 1
        assertEquals("[[0, 1, 2, -1, 3]]", found(6, "[H]C([H])O", "[H]C([H])([H])O"));
        assertTrue(matches(5, "[H][H]", "[H][H]"));
        assertTrue(matches(5, "OC.[H][H]", "OC.[H][H]"));
    }

    @Test
    public void hitsWithTheSameTargetAtomsAreDroppedUnlessOrderSensitive() throws Exception {
        MolSearchOptions options = new MolSearchOptions(2);
        assertEquals(1, hits(options, mol("c1ccccc1"), mol("c1ccccc1")).size());
        assertEquals("[[0, 1], [1, 2]]", str(hits(options, mol("CC"), mol("CCC"))));
        options.setOrderSensitiveSearch(true);
        assertEquals(12, hits(options, mol("c1ccccc1"), mol("c1ccccc1")).size());
        assertEquals(4, hits(options, mol("CC"), mol("CCC")).size());
    }

    @Test
    public void ringsAromaticityAndDisconnectedQueries() throws Exception {
        assertEquals("[[0, 1, 2, 3, 8, 9], [3, 4, 5, 6, 7, 8]]", atomSets("c1ccccc1", "c1ccc2ccccc2c1"));
        assertEquals("[[0, 1, 2, 3, 8, 9], [3, 4, 5, 6, 7, 8]]", atomSets("C1CCCCC1", "C1CCC2CCCCC2C1"));
        assertFalse(matches(2, "C1CCCCC1", "c1ccccc1"));
        Molecule kekule = mol("C1=CC=CC=C1");
        assertFalse(matches(new MolSearchOptions(2), kekule, mol("Cc1ccccc1")));
        kekule.aromatize();
        assertTrue(matches(new MolSearchOptions(2), kekule, mol("Cc1ccccc1")));
        assertEquals("[[0, 1, 2]]", found(2, "CC.O", "CCO"));
        assertEquals("[]", found(2, "O.O", "CCO"));
        assertEquals("[[0, 3]]", found(2, "O.O", "OCCO"));
    }

    @Test
    public void anUnwrittenBondBetweenTwoAromaticRingsIsSingle() throws Exception {
        assertEquals("[[6, 5, 4, 3, 2, 1, 0], [5, 6, 11, 10, 9, 8, 7]]", found(2, "Cc1ccccc1", "c1ccccc1c1ccccc1"));
        assertTrue(matches(5, "c1ccccc1c1ccccc1", "c1ccccc1-c1ccccc1"));
    }

    @Test
    public void preMatchedPairsRestrictTheHits() throws Exception {
        SearchSettings s = settings(new MolSearchOptions(2), HITS);
        s.preMatcher.addMatch(1, 3);
        assertEquals("[[2, 3]]", found(pipeline(s, mol("CO"), null, mol("OCCO"), null)));
        s.preMatcher.clearMatch();
        s.preMatcher.addMatch(1, 1);
        assertEquals("[]", found(pipeline(s, mol("CO"), null, mol("OCCO"), null)));
    }

    @Test
    public void excludedAtomsAreLeftOut() throws Exception {
        SearchSettings s = settings(new MolSearchOptions(2), HITS);
        assertEquals("[[2, 3]]", found(pipeline(s, mol("CO"), null, mol("OCCO"), new int[] {0})));
        int ex = SearchConstants.HIT_EXCLUDEDQ;
        assertEquals("[[1, 0, " + ex + "], [2, 3, " + ex + "]]",
                found(pipeline(s, mol("COC"), new int[] {2}, mol("OCCO"), null)));
        assertEquals("[[" + ex + ", 0]]", found(pipeline(s, mol("NC"), new int[] {0}, mol("C"), null)));
    }

    @Test
    public void excludedTargetAtomsAreAbsentInFullSearches() throws Exception {
        for (int type : new int[] {4, 5, 7}) {
            SearchSettings s = settings(new MolSearchOptions(type), HITS);
            assertEquals("type " + type, "[[0, 1]]", found(pipeline(s, mol("CC"), null, mol("CCO"), new int[] {2})));
            assertEquals("type " + type, "[]", found(pipeline(s, mol("CC"), null, mol("CCCO"), new int[] {3})));
            assertEquals("type " + type, 1, hits(pipeline(s, mol("CCO"), new int[] {2}, mol("CC"), null)).size());
        }
        SearchSettings s = settings(new MolSearchOptions(7), HITS);
        assertEquals("[[0, 1], [3, 4]]", found(pipeline(s, mol("CC"), null, mol("CCOCC"), new int[] {2})));
        // an excluded hydrogen is not there: no hit maps a query atom to it
        s = settings(new MolSearchOptions(2), HITS);
        assertEquals("[]", found(pipeline(s, mol("[H]OC"), null, mol("[H]OC"), new int[] {0})));
        assertEquals("[[-1, 1, 2]]", found(pipeline(s, mol("[H]NC"), null, mol("[H]NC"), new int[] {0})));
    }

    @Test
    public void stopEndsTheSearchUntilReset() throws Exception {
        MolSearchOptions options = new MolSearchOptions(2);
        options.setOrderSensitiveSearch(true);
        BaseMolSearchPipelineElement p = pipeline(settings(options, HITS), mol("c1ccccc1"), null, mol("c1ccccc1"), null);
        assertNotNull(p.findNextHit());
        p.stop();
        assertNull(p.findNextHit());
        p.reset();
        assertEquals(12, hits(p).size());
    }

    @Test
    public void stopEndsTheSearchOfEveryEnumeratedQuery() throws Exception {
        // C-R1, R1 = O or N: each member is a query of its own
        RgMolecule query = new RgMolecule();
        Molecule root = mol("CC");
        root.getAtom(1).setAtno(134);
        root.getAtom(1).setRgroup(1);
        query.setRoot(root);
        for (String member : new String[] {"O", "N"}) {
            Molecule m = mol(member);
            m.getAtom(0).addRgroupAttachmentPoint(1, 0);
            query.addRgroupMember(1, m);
        }
        BaseMolSearchPipelineElement p = pipeline(settings(new MolSearchOptions(2), HITS), query, null, mol("OCCN"), null);
        assertEquals("[1, 0]", Arrays.toString(p.findNextHit().getSingleHit()));
        p.stop();
        assertNull(p.findNextHit());
        p.reset();
        assertEquals("[[1, 0], [2, 3]]", found(p));
    }

    @Test(expected = SearchTimeoutException.class)
    public void timeLimitEndsALongSearch() throws Exception {
        // an odd ring never fits into a bipartite square lattice: the search is long and finds nothing
        Molecule lattice = Searches.squareLattice(12);
        MolSearchOptions options = new MolSearchOptions(2);
        options.setTimeoutLimitMilliseconds(1);
        hits(pipeline(settings(options, HITS), mol("C1CCCCCCCCCC1"), null, lattice, null));
    }

    @Test
    public void transformerAromatizesQueryAndTarget() throws Exception {
        String[][] pairs = {{"C1=CC=CC=C1", "Cc1ccccc1"}, {"c1ccccc1", "CC1=CC=CC=C1"}};
        for (String[] pair : pairs) {
            SearchSettings s = settings(new MolSearchOptions(2), HITS);
            assertEquals("[]", found(pipeline(s, mol(pair[0]), null, mol(pair[1]), null)));
            s.transformer = new Aromatizer(AromatizationMethod.GENERAL);
            assertEquals("[[1, 2, 3, 4, 5, 6]]", found(pipeline(s, mol(pair[0]), null, mol(pair[1]), null)));
        }
    }

    @Test
    public void contractedSgroupsAreSearchedExpanded() throws Exception {
        Molecule target = mol("OCCO");
        Sgroup sg = new Sgroup(target, 0);
        sg.add(target.getAtom(2));
        sg.add(target.getAtom(3));
        target.addSgroup(sg);
        assertEquals("[[1, 0], [2, 3]]", str(hits(new MolSearchOptions(2), mol("CO"), target)));
        assertEquals(0, sg.getXState());
    }

    @Test
    public void emptyQueryOrTargetIsTrivial() throws Exception {
        int[] types = {2, 4, 5, 6, 7};
        boolean[] emptyInEmpty = {true, true, false, true, true};
        boolean[] emptyInOther = {true, false, false, false, true};
        for (int i = 0; i < types.length; i++) {
            MolSearchOptions options = new MolSearchOptions(types[i]);
            assertEquals(emptyInEmpty[i], matches(options, new Molecule(), new Molecule()));
            assertEquals(emptyInOther[i], matches(options, new Molecule(), mol("C")));
            assertFalse(matches(options, mol("C"), new Molecule()));
        }
        assertEquals("[[]]", str(hits(new MolSearchOptions(2), new Molecule(), mol("CC"))));
    }

    @Test
    public void anEmptyQueryMatchesAsOftenAsItIsAsked() throws Exception {
        // isMatching asks the same pipeline again while the query and the target stay
        for (Molecule query : new Molecule[] {new Molecule(), mol("C")}) {
            BaseMolSearchPipelineElement p = pipeline(settings(new MolSearchOptions(2), SearchSettings.SearchHitMode.MATCHING),
                    query, null, mol("CC"), null);
            assertNotNull(p.findNextHit());
            assertNotNull(p.findNextHit());
        }
    }
}
