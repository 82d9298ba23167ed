package beldetia.sss.search;

import static beldetia.sss.search.Searches.hits;
import static beldetia.sss.search.Searches.matches;
import static beldetia.sss.search.Searches.mol;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;

import java.util.List;

import org.junit.Test;

/**
 * Tautomer search: full, duplicate and full-fragment search compare generic tautomers (tautomeric regions with generic
 * bonds, mobile hydrogens removed, "BEC" data S-groups compared by the isotope mode); substructure search enumerates the
 * tautomers of the query.
 */
public class TautomerSearchTest {

    private static MolSearchOptions options(int type, int tautomer) {
        MolSearchOptions o = new MolSearchOptions(type);
        o.setTautomerSearch(tautomer);
        return o;
    }

    private static boolean taut(int type, int tautomer, String query, String target) throws Exception {
        return matches(options(type, tautomer), mol(query), mol(target));
    }

    @Test
    public void fullAndDuplicateSearchMatchTautomers() throws Exception {
        for (int type : new int[] {4, 5}) {
            // 2-hydroxypyridine / 2-pyridone (aromatic and Kekulé input), through 1,3 and longer shifts
            assertTrue(taut(type, 1, "Oc1ccccn1", "O=C1NC=CC=C1"));
            assertFalse(taut(type, 0, "Oc1ccccn1", "O=C1NC=CC=C1"));
            assertTrue(taut(type, 1, "O=C1C=CNC=C1", "Oc1ccncc1"));
            // keto / enol, amide / imidic acid, amidine, a 1,3-diketone and its enols
            assertTrue(taut(type, 1, "CC(=O)C", "CC(O)=C"));
            assertFalse(taut(type, 0, "CC(=O)C", "CC(O)=C"));
            assertTrue(taut(type, 1, "CC(=O)N", "CC(O)=N"));
            assertTrue(taut(type, 1, "NC(N)=NC", "CNC(N)=N"));
            assertTrue(taut(type, 1, "CC(=O)CC(=O)C", "CC(O)=CC(=O)C"));
            // not tautomers: same skeleton, other hydrogen count or other position
            assertFalse(taut(type, 1, "O=C1CCCCC1", "Oc1ccccc1"));
            assertFalse(taut(type, 1, "CCO", "CC=O"));
            assertFalse(taut(type, 1, "Oc1ccccn1", "Oc1cccnc1"));
        }
    }

    /**
     * A ring segment that ends in the tautomeric region at a fusion atom makes only its alternating bonds aromatic, not
     * the next single bond of that atom: the generic tautomer is the same whichever order the atoms are written in.
     */
    @Test
    public void segmentEndingAtAFusionAtomKeepsTheOtherSingleBond() throws Exception {
        String written = "NC1=CC2=CC3=CC=CC(C)(C)C3=CC2=C1";
        String reordered = "C=12C(C=C3C=C(N)C=C3C1)=CC=CC2(C)C";
        assertTrue(taut(4, 1, written, reordered));
        assertTrue(taut(4, 1, reordered, written));
    }

    @Test
    public void hitMapsToTheOriginalAtoms() throws Exception {
        List<int[]> h = hits(options(4, 1), mol("Oc1ccccn1"), mol("C1=CC(=O)NC=C1"));
        assertEquals(1, h.size());
        assertArrayEquals(new int[] {3, 2, 1, 0, 6, 5, 4}, h.get(0));
    }

    /** Hydrogens drawn as atoms on tautomeric atoms are mobile as implicit ones are; the hit leaves them unmapped. */
    @Test
    public void explicitHydrogensOfRegionsAreMobile() throws Exception {
        for (int type : new int[] {4, 5}) {
            assertTrue(taut(type, 1, "[H]N1C=CC=CC1=O", "O=C1NC=CC=C1"));
            assertTrue(taut(type, 1, "[H]OC(C)=C", "CC(=O)C"));
        }
        MolSearchOptions ignoreIsotopes = options(4, 1);
        ignoreIsotopes.setIsotopeMatching(2);
        assertTrue(matches(ignoreIsotopes, mol("CC(O[2H])=C"), mol("CC(=O)C")));
        List<int[]> h = hits(options(4, 1), mol("C([H])([H])C(C)=O.CC"), mol("CC.CC(=O)C"));
        int u = SearchConstants.HIT_UNMAPABLE;
        assertArrayEquals(new int[] {2, u, u, 3, 5, 4, 0, 1}, h.get(0));
    }

    @Test
    public void optionThreeIgnoresStereoInTautomericRegions() throws Exception {
        // the stereocentre of 3-methylpentan-2-one is enolizable
        String r = "C[C@H](CC)C(C)=O";
        String s = "C[C@@H](CC)C(C)=O";
        assertFalse(taut(4, 1, r, s));
        assertTrue(taut(4, 3, r, s));
        assertTrue(taut(4, 1, r, r));
        // a stereocentre outside the region still counts
        assertFalse(taut(4, 3, "C[C@H](O)CC(C)=O", "C[C@@H](O)CC(C)=O"));
    }

    @Test
    public void optionThreeIgnoresDoubleBondStereoInTautomericRegions() throws Exception {
        // the enol double bond is in the region; the double bond of hept-5-en-2-one is not
        assertFalse(taut(4, 1, "C/C(O)=C/C", "C/C(O)=C\\C"));
        assertTrue(taut(4, 3, "C/C(O)=C/C", "C/C(O)=C\\C"));
        assertFalse(taut(4, 3, "C/C=C/CCCC(C)=O", "C/C=C\\CCCC(C)=O"));
    }

    @Test
    public void isotopeModeChoosesTheRegionChecker() throws Exception {
        // full fragment: the deuterium leaves the region with the mobile hydrogens; the region data differ by 1D
        int[] expected = {1, 0, 1};
        for (int iso = 0; iso < 3; iso++) {
            MolSearchOptions o = options(7, 1);
            o.setIsotopeMatching(iso);
            assertEquals("isotope mode " + iso, expected[iso] == 1, matches(o, mol("CC(=O)C"), mol("CC(O[2H])=C")));
            assertTrue(matches(o, mol("CC(=O)C"), mol("CC(O)=C")));
        }
        // the deuterium moves with the tautomeric hydrogen
        assertTrue(taut(4, 1, "CC(O[2H])=C", "CC(=O)C[2H]"));
    }

    @Test
    public void substructureSearchEnumeratesQueryTautomers() throws Exception {
        assertTrue(taut(2, 1, "Oc1ccccn1", "CC1=CC(=O)NC=C1"));
        assertFalse(taut(2, 0, "Oc1ccccn1", "CC1=CC(=O)NC=C1"));
        assertTrue(taut(2, 1, "CC(O)=C", "CCC(=O)C"));
        assertFalse(taut(2, 0, "CC(O)=C", "CCC(=O)C"));
        assertFalse(taut(2, 1, "O=C1CCCCC1", "Oc1ccccc1"));
        // a hydrogen drawn as an atom moves with the shift
        assertTrue(taut(2, 1, "[H]OC(C)=C", "CCC(=O)C"));
        assertArrayEquals(new int[] {-1, 3, 2, 4, 1}, hits(options(2, 1), mol("[H]OC(C)=C"), mol("CCC(=O)C")).get(0));
        assertTrue(taut(2, 1, "[H]N1C=CC=CC1=O", "OC1=NC=CC=C1"));
        assertFalse(taut(2, 1, "[H]N1C=CC=CC1=O", "O=C1C=CC=CN1C"));
    }

    /** Aromatic queries under substructure tautomer search: the query's own form keeps its aromatic bonds. */
    @Test
    public void substructureSearchKeepsAromaticQueries() throws Exception {
        String[][] pairs = {{"c1ccccc1", "Cc1ccccc1"}, {"Oc1ccccc1", "Cc1ccccc1O"}, {"Oc1ccccn1", "Oc1ccccn1"},
            {"Oc1ccccn1", "Oc1ccc2ccccc2n1"}, {"CC(=O)c1ccccc1", "CCC(=O)c1ccccc1"}};
        for (String[] pair : pairs) {
            assertTrue(pair[0] + " in " + pair[1], taut(2, 1, pair[0], pair[1]));
        }
        assertTrue(taut(2, 1, "Oc1ccccn1", "CC1=CC=CC(=O)N1"));
        assertFalse(taut(2, 0, "Oc1ccccn1", "CC1=CC=CC(=O)N1"));
        // an aromatic ring the shifts do not touch stays aromatic in every tautomer
        assertTrue(taut(2, 1, "N=C(O)c1ccccc1", "CNC(=O)c1ccccc1"));
        assertTrue(taut(2, 1, "OC(=C)c1ccccc1", "CC(=O)c1ccccc1"));
        assertFalse(taut(2, 0, "OC(=C)c1ccccc1", "CC(=O)c1ccccc1"));
        assertTrue(taut(2, 1, "Oc1ccccn1.CC(C)=O", "Oc1ccccn1.CC(O)=C"));
        // a query asking for general aromatization has its tautomers aromatized
        Molecule kekule = mol("OC1=NC=CC=C1");
        kekule.setPropertyObject("AROMATIZATION_METHOD", 2);
        assertTrue(matches(options(2, 1), kekule, mol("Oc1ccc2ccccc2n1")));
    }

    /** A shift in one ring of a fused system leaves the other rings aromatic, and the tautomers also come aromatized. */
    @Test
    public void substructureSearchFindsTautomersInFusedRings() throws Exception {
        String[][] pairs = {{"Oc1ccc2ccccc2n1", "Cc1cc(=O)[nH]c2ccccc12"}, {"O=c1ccc2ccccc2[nH]1", "Cc1cc(O)nc2ccccc12"},
            {"Oc1ccnc2ccccc12", "Cc1cc(=O)c2ccccc2[nH]1"}, {"Oc1nc2ccccc2[nH]1", "CN1C(=O)Nc2ccccc12"}};
        for (String[] pair : pairs) {
            assertTrue(pair[0] + " in " + pair[1], taut(2, 1, pair[0], pair[1]));
            assertFalse(pair[0] + " in " + pair[1], taut(2, 0, pair[0], pair[1]));
        }
        assertTrue(taut(6, 1, "Cc1cc(=O)[nH]c2ccccc12", "Oc1ccc2ccccc2n1"));
        assertFalse(taut(6, 0, "Cc1cc(=O)[nH]c2ccccc12", "Oc1ccc2ccccc2n1"));
    }

    /** A tautomer given out both as it is and aromatized, or twice, gives its hits once also in order sensitive search. */
    @Test
    public void orderSensitiveSubstructureSearchGivesEachHitOnce() throws Exception {
        MolSearchOptions o = options(2, 1);
        o.setOrderSensitiveSearch(true);
        assertEquals(2, hits(o, mol("Oc1ccccc1"), mol("Oc1ccccc1")).size());
        assertEquals(2, hits(o, mol("Oc1nc2ccccc2[nH]1"), mol("CN1C(=O)Nc2ccccc12")).size());
    }
}
