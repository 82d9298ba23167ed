package beldetia.sss.search;

import static beldetia.sss.search.Searches.mol;
import static beldetia.sss.search.Searches.resource;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.ratom.QueryModifier;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Undefined R-atom search: with undefined R-atom options 2, 3 and 4 an R atom matches a group, and BaseMolSearchCore
 * hands the query to UndefinedRAtomSearch, which searches the query without its R atoms in an inner BaseMolSearch.
 * That inner search meets the licence refusal; these tests show what runs before it.
 */
public class UndefinedRAtomSearchTest {

    private static final String R_BENZENE = "*c1ccccc1 |$R$|";

    private static MolSearchOptions options(int searchType, int undefinedRAtom) {
        MolSearchOptions options = new MolSearchOptions(searchType);
        options.setUndefinedRAtom(undefinedRAtom);
        return options;
    }

    private static boolean matches(MolSearchOptions options, String query, String target) throws Exception {
        return Searches.matches(options, mol(query), mol(target));
    }

    @Test
    public void groupMatchingGoesToUndefinedRAtomSearchAndMeetsTheRefusal() throws Exception {
        for (int option = 2; option <= 4; option++) {
            try {
                Searches.hits(options(2, option), mol(R_BENZENE), mol("CCc1ccccc1"));
                fail("option " + option + " searched without a licence");
            } catch (LicenseException expected) {
                boolean inUndefinedRAtomSearch = false;
                for (StackTraceElement frame : expected.getStackTrace()) {
                    inUndefinedRAtomSearch |= frame.getClassName().equals(UndefinedRAtomSearch.class.getName());
                }
                assertTrue("option " + option, inUndefinedRAtomSearch);
            }
        }
    }

    @Test
    public void anyAtomAndRAtomOnlyOptionsSearchPlainly() throws Exception {
        assertTrue(matches(options(2, 0), R_BENZENE, "Cc1ccccc1"));
        assertFalse(matches(options(2, 0), R_BENZENE, "c1ccccc1"));
        assertFalse(matches(options(2, 1), R_BENZENE, "Cc1ccccc1"));
        assertTrue(matches(options(2, 1), R_BENZENE, R_BENZENE));
    }

    /** Duplicate search and exact query atom matching take option 2 as option 0 and reject options 3 and 4. */
    @Test
    public void groupMatchingFallsBackOrIsRejected() throws Exception {
        assertTrue(matches(options(5, 2), R_BENZENE, R_BENZENE));
        assertFalse(matches(options(5, 2), R_BENZENE, "Cc1ccccc1"));
        MolSearchOptions exact = options(2, 2);
        exact.setExactQueryAtomMatching(true);
        assertTrue(matches(exact, R_BENZENE, R_BENZENE));
        assertFalse(matches(exact, R_BENZENE, "Cc1ccccc1"));

        MolSearchOptions exact4 = options(2, 4);
        exact4.setExactQueryAtomMatching(true);
        MolSearchOptions markush = options(2, 3);
        markush.setMarkushEnabled(true);
        MolSearchOptions[] rejected = {options(5, 3), exact4, markush};
        for (MolSearchOptions options : rejected) {
            try {
                matches(options, R_BENZENE, R_BENZENE);
                fail(options.toList().toString());
            } catch (UnsupportedQueryException expected) {
                // inconsistent with duplicate search, exact query atom matching or a Markush target
            }
        }
    }

    /** The inner query: the undefined R atoms removed, the other atoms kept in order, excluded atoms renumbered. */
    @Test
    public void queryRewriteDropsRAtomsAndRemapsExcludedAtoms() throws Exception {
        Molecule query = mol("*c1ccc(*)cc1 |$R;;;;;R1;;$|");
        QueryModifier modifier = new QueryModifier();
        int[] excluded = {2, 5, 6};
        Molecule inner = modifier.modify(query, excluded);
        assertEquals(6, inner.getAtomCount());
        assertEquals(6, inner.getBondCount());
        assertFalse(SearchUtil.hasUndefinedRAtom(inner));
        assertEquals(8, query.getAtomCount());
        assertSame(query, modifier.getOrigQuery());
        assertArrayEquals(new int[] {1, 4}, modifier.modify(excluded));

        // in an R-group query R1 is defined (R1 = Cl): it stays for the inner R-group search
        RgMolecule rgQuery = new RgMolecule();
        rgQuery.setRoot(query);
        rgQuery.addRgroupMember(1, mol("Cl"));
        Molecule rgInner = modifier.modify(rgQuery, new int[0]);
        assertEquals(8, rgInner.getAtomCount());
        assertEquals(1, rgInner.getAtom(4).getRgroup());
        assertFalse(SearchUtil.hasUndefinedRAtom(rgInner));
    }

    /**
     * Full and full fragment search: the groups found for the R atoms and the hit cover the whole target (fragment).
     * UndefinedRAtomSearch and its group check get the hits their nested searches would return.
     */
    @Test
    public void fullSearchGroupsCoverTheTarget() throws Exception {
        assertTrue(groupMatches(4, "CCc1ccccc1"));
        assertFalse(groupMatches(4, "CCc1ccc(Cl)cc1"));
        assertFalse(groupMatches(4, "CCc1ccccc1.Cl"));
        assertTrue(groupMatches(7, "CCc1ccccc1.Cl"));
        assertFalse(groupMatches(7, "CCc1ccc(Cl)cc1"));
        assertTrue(groupMatches(2, "CCc1ccc(Cl)cc1"));
    }

    /** Option 4 in full search: an R atom matches nothing as in full fragment search of a one-fragment target. */
    @Test
    public void fullSearchRAtomMayMatchNothing() throws Exception {
        for (int searchType : new int[] {4, 7}) {
            UndefinedRAtomSearch search = groupSearch(searchType, 4, "OC(=O)* |$;;;R$|", "OC=O");
            List<String> hits = new ArrayList<String>();
            for (SearchHit hit = search.findFirstHit(); hit != null; hit = search.findNextHit()) {
                hits.add(Arrays.deepToString(hit.getGroupHit()));
            }
            assertEquals("type " + searchType, Arrays.asList("[[0], [1], [2], []]", "[[0], [1], [2], [-1]]"), hits);
        }
        assertNull(groupSearch(4, 4, "OC(=O)* |$;;;R$|", "OC=O.O").findFirstHit());
    }

    /** The bond of an R atom to its neighbour has to match the bond to the group, and a hydrogen takes only a single bond. */
    @Test
    public void groupsMatchTheBondOfTheRAtom() throws Exception {
        String keto = "*=C1CCCCC1 |$R$|";
        assertTrue(groupSearch(2, 2, keto, "O=C1CCCCC1").findFirstHit() != null);
        assertNull(groupSearch(2, 2, keto, "OC1CCCCC1").findFirstHit());
        assertNull(groupSearch(2, 2, keto, "CC1CCCCC1").findFirstHit());
        assertTrue(groupSearch(2, 2, "*#CC |$R$|", "CC#CC").findFirstHit() != null);
        assertNull(groupSearch(2, 2, "*#CC |$R$|", "CCCC").findFirstHit());
        assertNull(groupSearch(4, 3, keto, "C1CCCCC1").findFirstHit());
    }

    /** R1 defined (Cl or Br), R2 undefined, para: the group check skips the atoms of the R1 members. */
    @Test
    public void fullSearchWithDefinedAndUndefinedRAtoms() throws Exception {
        Molecule query = MolImporter.importMol(resource("/RgU1_defined_R1_undefined_R2.rgf"), "mol");
        assertTrue(groupSearch(4, 2, query, "CCc1ccc(Cl)cc1").findFirstHit() != null);
        assertNull(groupSearch(4, 2, query, "CCc1ccc(F)cc1").findFirstHit());
    }

    /** Hit ordering "undefRGroupFirst": the methyl group comes before the hydrogens in every search, not only the first. */
    @Test
    public void heavyGroupsFirstInEverySearch() throws Exception {
        MolSearchOptions options = options(2, 3);
        options.setHitOrdering(1);
        UndefinedRAtomSearch search = querySearch(options, R_BENZENE);
        for (int run = 0; run < 3; run++) {
            search.setTargetMolStack(new MolStack(mol("c1ccccc1C"), MolStack.LayerName.SEARCHER_ORIG_INPUT));
            assertArrayEquals("search " + run, new int[] {6}, search.findFirstHit().getGroupHit()[0]);
            while (search.findNextHit() != null) {
                // every hit read, as a caller taking all hits does
            }
        }
    }

    /** Hit ordering: the heavier group goes to R1 before it goes to an R atom without a number. */
    @Test
    public void numberedRAtomsComeBeforeUnnumberedOnesInHitOrdering() throws Exception {
        MolSearchOptions options = options(2, 3);
        options.setHitOrdering(1);
        UndefinedRAtomSearch search = querySearch(options, "*c1ccc(*)cc1 |$R;;;;;R1;;$|");
        search.setTargetMolStack(new MolStack(mol("Cc1ccccc1"), MolStack.LayerName.SEARCHER_ORIG_INPUT));
        assertArrayEquals(new int[] {0}, search.findFirstHit().getGroupHit()[5]);
    }

    /** Bridging R allowed: two R atoms on neighbouring ring atoms both match the ring bonded to both. */
    @Test
    public void bridgingRAtomsOnTwoAnchorsShareTheGroup() throws Exception {
        MolSearchOptions options = options(2, 2);
        options.setBridgingRAllowed(true);
        UndefinedRAtomSearch search = querySearch(options, "*c1ccccc1* |$R;;;;;;;R$|");
        search.setTargetMolStack(new MolStack(mol("c1ccc2CCCCc2c1"), MolStack.LayerName.SEARCHER_ORIG_INPUT));
        SearchHit hit = search.findFirstHit();
        assertTrue(hit != null);
        assertArrayEquals(new int[] {4, 5, 6, 7}, sorted(hit.getGroupHit()[0]));
        assertArrayEquals(new int[] {4, 5, 6, 7}, sorted(hit.getGroupHit()[7]));
    }

    /** An undefined R-atom searcher with these options, its nested searcher set as the pipeline sets it, and the query. */
    private static UndefinedRAtomSearch querySearch(MolSearchOptions options, String query) throws Exception {
        UndefinedRAtomSearch search = new UndefinedRAtomSearch();
        search.setSearchOptions(options);
        MolSearchOptions inner = new MolSearchOptions(2);
        options.clonecopyOptions(inner);
        inner.setOrderSensitiveSearch(true);
        Searches.setField(search, "searcher", Searches.nested(inner));
        search.setQueryMolStack(new MolStack(mol(query), MolStack.LayerName.SEARCHER_ORIG_INPUT));
        return search;
    }

    private static int[] sorted(int[] a) {
        int[] s = a.clone();
        Arrays.sort(s);
        return s;
    }

    private static boolean groupMatches(int searchType, String target) throws Exception {
        return groupSearch(searchType, 2, R_BENZENE, target).findFirstHit() != null;
    }

    private static UndefinedRAtomSearch groupSearch(int searchType, int option, String query, String target)
            throws Exception {
        return groupSearch(searchType, option, mol(query), target);
    }

    private static UndefinedRAtomSearch groupSearch(int searchType, int option, Molecule query, String target)
            throws Exception {
        UndefinedRAtomSearch search = new UndefinedRAtomSearch();
        search.setSearchOptions(options(searchType, option));
        MolSearchOptions inner = new MolSearchOptions(2);
        options(searchType, option).clonecopyOptions(inner);
        inner.setOrderSensitiveSearch(true);
        Searches.setField(search, "searcher", Searches.nested(inner));
        MolSearchOptions fullFragment = new MolSearchOptions(7);
        inner.clonecopyOptions(fullFragment);
        Object groupHitHandler = Searches.getField(Searches.getField(search, "queryModifier"), "groupHitHandler");
        Searches.setField(groupHitHandler, "hitSearcher", Searches.nested(fullFragment));
        search.setQueryMolStack(new MolStack(query, MolStack.LayerName.SEARCHER_ORIG_INPUT));
        search.setTargetMolStack(new MolStack(mol(target), MolStack.LayerName.SEARCHER_ORIG_INPUT));
        return search;
    }
}
