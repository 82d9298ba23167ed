package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.marvin.modules.smarts.ParseException;

import java.util.List;

import org.junit.Test;

/** SMARTS queries read with MolImporter, searched as substructures through the pipeline BaseMolSearch builds. */
public class SmartsSearchTest {

    private static boolean matches(String smarts, String target) throws Exception {
        return Searches.matches(new MolSearchOptions(2), Searches.smarts(smarts), Searches.mol(target));
    }

    /** Each pair is a SMARTS and a target it matches; the next pair's target is one it must not match. */
    private static void check(String... pairs) throws Exception {
        for (int i = 0; i < pairs.length; i += 4) {
            assertTrue(pairs[i] + " in " + pairs[i + 1], matches(pairs[i], pairs[i + 1]));
            assertTrue(pairs[i + 2] + " not in " + pairs[i + 3], !matches(pairs[i + 2], pairs[i + 3]));
        }
    }

    @Test
    public void hitsOfASmartsQuery() throws Exception {
        List<int[]> hits = Searches.hits(new MolSearchOptions(2), Searches.smarts("[CH3]O"), Searches.mol("COCCO"));
        assertEquals(1, hits.size());
        assertEquals(0, hits.get(0)[0]);
        assertEquals(1, hits.get(0)[1]);
    }

    @Test
    public void elementSymbolsAliphaticAndAromatic() throws Exception {
        check("c", "c1ccccc1", "c", "C1CCCCC1",
                "C", "C1CCCCC1", "C", "c1ccccc1",
                "[nH]", "c1cc[nH]c1", "[nH]", "C1CCNC1");
    }

    @Test
    public void atomicNumberAnyAtomAndAromaticity() throws Exception {
        check("[#7]", "c1ccncc1", "[#7]", "CCO",
                "C*C", "COC", "C*C", "CC",
                "[a]", "c1ccccc1", "[a]", "C1CCCCC1",
                "[A]", "CC", "[A]", "c1ccccc1");
    }

    @Test
    public void totalAndImplicitHydrogens() throws Exception {
        check("[CH3]", "CC", "[CH3]", "C1CC1",
                "[OH]", "CO", "[OH]", "COC",
                "[Ch3]", "CC", "[Ch3]", "C1CC1",
                "[Ch1]", "CC(C)C", "[Ch1]", "[H]C([H])([H])[H]");
    }

    @Test
    public void connectivityValenceAndRingBonds() throws Exception {
        check("[CD3]", "CC(C)C", "[CD3]", "CCC",
                "[CX4]", "CC", "[CX4]", "C=C",
                "[Nv4]", "C[N+](C)(C)C", "[Nv4]", "CN",
                "[x3]", "C1CCC2CCCCC2C1", "[x3]", "C1CCCCC1",
                "[Cx]", "C1CCCCC1", "[Cx]", "CCC");
    }

    @Test
    public void ringMembershipCountAndSize() throws Exception {
        check("[R]", "C1CCCCC1", "[R]", "CCC",
                "[R0]", "CCC", "[R0]", "C1CCCCC1",
                "[R2]", "C1CCC2CCCCC2C1", "[R2]", "C1CCCCC1",
                "[r5]", "C1CCCC1", "[r5]", "C1CCCCC1");
    }

    @Test
    public void charges() throws Exception {
        check("[N+]", "C[N+](C)(C)C", "[N+]", "CN",
                "[O-]", "C[O-]", "[O-]", "CO",
                "[O--]", "[O-2]", "[O--]", "[O-]",
                "[N+0]", "CN", "[N+0]", "C[N+](C)(C)C");
    }

    @Test
    public void isotopes() throws Exception {
        check("[13C]", "[13CH4]", "[13C]", "C",
                "[2H]C", "[2H]C", "[2H]C", "[H]C");
    }

    /** Ignored charges and isotopes: a charge or mass number primitive holds, negated or not. */
    @Test
    public void negatedChargeAndIsotopeWhenIgnored() throws Exception {
        MolSearchOptions o = new MolSearchOptions(2);
        o.setChargeMatching(2);
        o.setIsotopeMatching(2);
        assertTrue(Searches.matches(o, Searches.smarts("[N;!+]"), Searches.mol("CN")));
        assertTrue(Searches.matches(o, Searches.smarts("[N;!+]"), Searches.mol("C[N+](C)(C)C")));
        assertTrue(Searches.matches(o, Searches.smarts("[C;!13]"), Searches.mol("[13CH4]")));
    }

    /** Exact isotope matching: an atom with a mass number matches that isotope, one without it no isotope. */
    @Test
    public void isotopesWithExactIsotopeMatching() throws Exception {
        MolSearchOptions o = new MolSearchOptions(2);
        o.setIsotopeMatching(1);
        assertTrue(Searches.matches(o, Searches.smarts("[13C]"), Searches.mol("[13CH4]")));
        assertTrue(!Searches.matches(o, Searches.smarts("[C;H4]"), Searches.mol("[13CH4]")));
    }

    /** @ and @@ as SMILES writes them: the implicit H first on a leading atom, after the preceding atom, ring closures at their digit. */
    @Test
    public void chirality() throws Exception {
        check("[C@H](F)(Cl)Br", "[C@H](F)(Cl)Br", "[C@H](F)(Cl)Br", "[C@@H](F)(Cl)Br",
                "[C@@H](F)(Cl)Br", "F[C@H](Cl)Br", "[C@@H](F)(Cl)Br", "F[C@@H](Cl)Br",
                "F[C@](Cl)(Br)I", "I[C@](Br)(Cl)F", "F[C@](Cl)(Br)I", "I[C@@](Br)(Cl)F",
                "C[C@H]1CCCCC1F", "C[C@H]1CCCCC1F", "C[C@H]1CCCCC1F", "C[C@@H]1CCCCC1F",
                "OC(=O)[C@@H](N)C", "N[C@@H](C)C(=O)O", "OC(=O)[C@@H](N)C", "N[C@H](C)C(=O)O");
    }

    /** An explicit hydrogen ligand counts in its place, in the target and in a query kept in its order. */
    @Test
    public void chiralityWithExplicitHydrogen() throws Exception {
        check("[H][C@@](F)(Cl)CC", "[H][C@@](F)(Cl)CC", "[H][C@@](F)(Cl)CC", "[H][C@](F)(Cl)CC");
        MolSearchOptions o = new MolSearchOptions(2);
        o.setKeepQueryOrder(true);
        assertTrue(Searches.matches(o, Searches.smarts("[H][C@@](F)(Cl)CC"), Searches.mol("F[C@H](Cl)CC")));
        assertTrue(!Searches.matches(o, Searches.smarts("[H][C@@](F)(Cl)CC"), Searches.mol("F[C@@H](Cl)CC")));
    }

    @Test
    public void chiralityOrUnspecified() throws Exception {
        check("[C@?H](F)(Cl)Br", "[C@H](F)(Cl)Br", "[C@?H](F)(Cl)Br", "[C@@H](F)(Cl)Br",
                "[C@?H](F)(Cl)Br", "FC(Cl)Br", "[C@@?H](F)(Cl)Br", "[C@H](F)(Cl)Br");
    }

    @Test
    public void atomMaps() throws Exception {
        check("[C:1]O", "CO", "[C:1]N", "CO");
    }

    @Test
    public void not() throws Exception {
        check("[!C]", "CO", "[!C]", "CC",
                "[!@;C](F)(Cl)Br", "[C@@H](F)(Cl)Br", "[!@;C](F)(Cl)Br", "[C@H](F)(Cl)Br");
    }

    @Test
    public void and() throws Exception {
        check("[C&H3]", "CC", "[C&H3]", "C1CC1");
    }

    @Test
    public void or() throws Exception {
        check("[N,O]", "CO", "[N,O]", "CC");
    }

    /** ';' binds looser than ',' and '&' tighter. */
    @Test
    public void lowPrecedenceAnd() throws Exception {
        check("[O,C;H3]", "CO", "[O,C;H3]", "O",
                "[O,C&H3]", "O", "[O,C&H3]", "C1CC1");
    }

    @Test
    public void bondOrders() throws Exception {
        check("C-C", "CC", "C-C", "C=C",
                "C=C", "C=C", "C=C", "CC",
                "C#C", "C#C", "C#C", "C=C",
                "c:c", "c1ccccc1", "c:c", "C1=CCCCC1",
                "C~C", "C#C", "C~N", "CC");
    }

    @Test
    public void ringBond() throws Exception {
        check("[#6]@[#6]", "C1CCCCC1", "[#6]@[#6]", "CCC");
    }

    /**
     * A direction written out of the first atom of the double bond, as in C(/F)=C/F, points the other way; a ring bond
     * is written from the atom whose digit carries the direction.
     */
    @Test
    public void directionalBonds() throws Exception {
        check("F/C=C/F", "F/C=C/F", "F/C=C/F", "F/C=C\\F",
                "F/C=C\\F", "F/C=C\\F", "F/C=C\\F", "F/C=C/F",
                "F/?C=C/F", "FC=CF", "F/?C=C/F", "F/C=C\\F",
                "F\\?C=C/F", "F/C=C\\F", "F\\?C=C/F", "F/C=C/F",
                "C(/F)=C/F", "F/C=C\\F", "C(/F)=C/F", "F/C=C/F",
                "C(=C/F)\\F", "F/C=C/F", "C(=C/F)\\F", "F/C=C\\F",
                "F/C=C1.F/1", "F/C=C\\F", "F/C=C1.F/1", "F/C=C/F",
                "C1=C/F.F/1", "F/C=C/F", "C1=C/F.F/1", "F/C=C\\F");
    }

    @Test
    public void bondLogic() throws Exception {
        check("C!@C", "CC1CC1", "C!@C", "C1CC1",
                "C-&@C", "C1CCCCC1", "C-&@C", "CC",
                "C=,#C", "C#C", "C=,#C", "CC",
                "C-,=;@C", "C1=CCCCC1", "C-,=;@C", "CC=C");
    }

    /** An unwritten bond between aromatic atoms is single or aromatic; H and a digit in brackets is a hydrogen count. */
    @Test
    public void implicitAromaticBondAndHydrogenCount() throws Exception {
        assertTrue(matches("c1ccccc1c1ccccc1", "c1ccccc1-c1ccccc1"));
        boolean between = false;
        for (int[] hit : Searches.hits(new MolSearchOptions(2), Searches.smarts("cc"), Searches.mol("c1ccccc1-c1ccccc1"))) {
            between |= hit[0] + hit[1] == 11 && Math.abs(hit[0] - hit[1]) == 1;
        }
        assertTrue(between);
        List<int[]> hits = Searches.hits(new MolSearchOptions(2), Searches.smarts("[H1]"), Searches.mol("CC(C)C"));
        assertEquals(1, hits.size());
        assertEquals(1, hits.get(0)[0]);
        hits = Searches.hits(new MolSearchOptions(2), Searches.smarts("[H0]"), Searches.mol("CC(C)(C)C"));
        assertEquals(1, hits.size());
        assertEquals(1, hits.get(0)[0]);
    }

    /** A bare h asks for at least one implicit hydrogen, as in Daylight SMARTS. */
    @Test
    public void bareImplicitHydrogenPrimitiveMeansAtLeastOne() throws Exception {
        check("[h]", "CC", "[h]", "FC(F)(F)F",
                "[C;!h]", "CC(C)(C)C", "[C;!h]", "CC");
    }

    /** A hydrogen whose expression goes on with a negation is still a hydrogen: [#1;!R] is [#1;R0]. */
    @Test
    public void hydrogenWithNegatedPrimitive() throws Exception {
        assertEquals(2, Searches.hits(new MolSearchOptions(2), Searches.smarts("[#1;!R]"), Searches.mol("[H][H]")).size());
        check("[#1;!R]", "[H]Cl", "[#1;!+]", "[H+]");
    }

    /** An added hydrogen has no implicit hydrogens. */
    @Test
    public void implicitHydrogensOfAddedHydrogen() throws Exception {
        check("[#1;h0]", "CO", "[#1;h1]", "CO");
    }

    /** The nested search of a recursive SMARTS meets the licence refusal, and the refusal reaches the caller. */
    @Test(expected = LicenseException.class)
    public void recursiveSmartsIsRefusedWithoutLicence() throws Exception {
        matches("[$(CO)]", "CCO");
    }

    @Test
    public void malformedExpressions() throws Exception {
        for (String smarts : new String[] {"[C&]", "C!C"}) {
            try {
                matches(smarts, "CC");
                fail(smarts + " was searched");
            } catch (SearchException expected) {
                assertTrue(smarts, expected.getCause() instanceof ParseException);
            }
        }
    }
}
