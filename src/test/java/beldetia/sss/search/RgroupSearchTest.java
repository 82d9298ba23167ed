package beldetia.sss.search;

import static beldetia.sss.search.Searches.mol;
import static beldetia.sss.search.Searches.resource;
import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.mdl.EnhStereoConverter;
import beldetia.sss.search.pipeline.BaseMolSearchPipelineElement;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.sss.search.rg.RgSearchComplex;
import beldetia.sss.search.rg.RgSearchQuery;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * R-group query search: simple queries are enumerated into one query per combination of members, complex ones go to RgSearch.
 */
public class RgroupSearchTest {

    /** Phenyl-R1 with the given member blocks and M  LOG lines. */
    private static Molecule phenylR1(String members, String... log) throws Exception {
        String[] ring = {"C", "C", "C", "C", "C", "C", "R#"};
        int[][] bonds = {{1, 2, 4}, {2, 3, 4}, {3, 4, 4}, {4, 5, 4}, {5, 6, 4}, {6, 1, 4}, {1, 7, 1}};
        String[] m = new String[log.length + 1];
        m[0] = "M  RGP  1   7   1";
        System.arraycopy(log, 0, m, 1, log.length);
        return rgfile(ctab(ring, bonds, m), "1", members);
    }

    /** A V2000 connection table; bonds {atom1, atom2, type} counted from 1. */
    private static String ctab(String[] atoms, int[][] bonds, String... props) {
        StringBuilder sb = new StringBuilder(String.format("%3d%3d  0  0  0  0            999 V2000%n", atoms.length, bonds.length));
        for (String a : atoms) {
            sb.append(String.format("    0.0000    0.0000    0.0000 %-3s 0  0  0  0  0  0  0  0  0  0  0  0%n", a));
        }
        for (int[] b : bonds) {
            sb.append(String.format("%3d%3d%3d  0%n", b[0], b[1], b[2]));
        }
        for (String p : props) {
            sb.append(p).append('\n');
        }
        return sb.append("M  END\n").toString();
    }

    /** An R-group member: a chain of atoms with attachment points given as "M  APO" lines. */
    private static String member(String apo, String... atoms) {
        int[][] bonds = new int[atoms.length - 1][];
        for (int i = 1; i < atoms.length; i++) {
            bonds[i - 1] = new int[] {i, i + 1, 1};
        }
        return "$CTAB\n" + (apo == null ? ctab(atoms, bonds) : ctab(atoms, bonds, apo)) + "$END CTAB\n";
    }

    /** An R-group file of a root and R-group definitions given as id, members, id, members... */
    private static Molecule rgfile(String root, String... groups) throws Exception {
        StringBuilder sb = new StringBuilder("\n  test\n\n").append(root);
        for (int i = 0; i < groups.length; i += 2) {
            sb.append("$RGP\n").append(String.format("%4s%n", groups[i])).append(groups[i + 1]).append("$END RGP\n");
        }
        return MolImporter.importMol(sb.append("$END MOL\n").toString(), "mol");
    }

    private static MolSearchOptions substructure() {
        return new MolSearchOptions(2);
    }

    @Test
    public void simpleQueryMatchesEachMemberAndMapsHitsToRootAtoms() throws Exception {
        Molecule query = phenylR1(member("M  APO  1   1   1", "Cl") + member("M  APO  1   1   1", "Br"));
        assertTrue(query instanceof RgMolecule);
        for (String target : new String[] {"Clc1ccccc1", "Brc1ccccc1"}) {
            List<int[]> hits = Searches.hits(substructure(), query, mol(target));
            assertFalse(target, hits.isEmpty());
            for (int[] hit : hits) {
                assertEquals("one entry per root atom", 7, hit.length);
                assertEquals("R1 maps to the halogen", 0, hit[6]);
                assertTrue(hit[0] >= 1);
            }
        }
        assertFalse(Searches.matches(substructure(), query, mol("Fc1ccccc1")));
        assertFalse(Searches.matches(substructure(), query, mol("Cc1ccccc1")));
        assertFalse(Searches.matches(substructure(), query, mol("c1ccccc1")));
        assertTrue(Searches.matches(new MolSearchOptions(4), query, mol("Brc1ccccc1")));
        assertFalse(Searches.matches(new MolSearchOptions(4), query, mol("Brc1ccccc1C")));
    }

    @Test
    public void membersGiveGroupHitsNestedGroupsAndAttachmentOrders() throws Exception {
        // R1 = O-R2, R2 = {C, CC}: the R atom of the root gets every target atom of the enumerated substituent
        String[] r1 = {"O", "R#"};
        String oR2 = "$CTAB\n" + ctab(r1, new int[][] {{1, 2, 1}}, "M  APO  1   1   1", "M  RGP  1   2   2") + "$END CTAB\n";
        Molecule query = rgfile(ctab(new String[] {"C", "C", "C", "C", "C", "C", "R#"},
                new int[][] {{1, 2, 4}, {2, 3, 4}, {3, 4, 4}, {4, 5, 4}, {5, 6, 4}, {6, 1, 4}, {1, 7, 1}}, "M  RGP  1   7   1"),
                "1", oR2, "2", member("M  APO  1   1   1", "C") + member("M  APO  1   1   1", "C", "C"));
        SearchSettings settings = Searches.settings(substructure(), SearchSettings.SearchHitMode.HITS);
        BaseMolSearchPipelineElement p = Searches.pipeline(settings, query, null, mol("CCOc1ccccc1"), null);
        int[][] first = p.findNextHit().getGroupHit();
        assertEquals(7, first.length);
        assertArrayEquals("O and the methyl carbon of R2 = C", new int[] {1, 2}, sorted(first[6]));
        assertTrue(Searches.matches(substructure(), query, mol("COc1ccccc1")));
        assertFalse("O-R2 needs a carbon on the oxygen", Searches.matches(substructure(), query, mol("Oc1ccccc1")));

        // an R atom with two bonds: attachment point 1 goes to the first ligand, 2 to the second
        Molecule bridge = rgfile(ctab(new String[] {"Cl", "R#", "Br"}, new int[][] {{1, 2, 1}, {2, 3, 1}}, "M  RGP  1   2   1"),
                "1", member("M  APO  2   1   1   4   2", "N", "C", "C", "O"));
        assertTrue(Searches.matches(substructure(), bridge, mol("ClNCCOBr")));
        assertFalse(Searches.matches(substructure(), bridge, mol("ClOCCNBr")));
        // M  AAL gives the order when the bonds of the R atom are listed the other way round
        Molecule aal = rgfile(ctab(new String[] {"Cl", "R#", "Br"}, new int[][] {{2, 3, 1}, {1, 2, 1}}, "M  RGP  1   2   1",
                "M  AAL   2  2   1   1   3   2"), "1", member("M  APO  2   1   1   4   2", "N", "C", "C", "O"));
        assertTrue(Searches.matches(substructure(), aal, mol("ClNCCOBr")));
        assertFalse(Searches.matches(substructure(), aal, mol("ClOCCNBr")));

        // a member without attachment point cannot be joined to the root
        Molecule loose = phenylR1(member(null, "Cl"));
        try {
            Searches.matches(substructure(), loose, mol("Clc1ccccc1"));
            fail("member without attachment point");
        } catch (UnsupportedQueryException expected) {
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void memberAtomsKeepTheHydrogensOfTheBondsTheyAreJoinedBy() throws Exception {
        // with implicit H matching the enumerated query's hydrogens count: no H on =O, =S or the ring nitrogen
        MolSearchOptions options = substructure();
        options.setImplicitHMatching(1);
        Molecule keto = rgfile(ctab(new String[] {"C", "C", "C", "R#"}, new int[][] {{1, 2, 1}, {2, 3, 1}, {2, 4, 2}},
                "M  RGP  1   4   1"), "1", member("M  APO  1   1   1", "O") + member("M  APO  1   1   1", "S"));
        assertTrue(Searches.matches(options, keto, mol("CC(=O)C")));
        assertTrue(Searches.matches(options, keto, mol("CC(=S)C")));
        Molecule ring = rgfile(ctab(new String[] {"C", "C", "C", "C", "C", "R#"},
                new int[][] {{1, 2, 4}, {2, 3, 4}, {3, 4, 4}, {4, 5, 4}, {5, 6, 4}, {6, 1, 4}}, "M  RGP  1   6   1"),
                "1", member("M  APO  1   1   3", "N"));
        assertTrue(Searches.matches(options, ring, mol("c1ccncc1")));
    }

    @Test
    public void complexQueryGoesToRgSearchAndMeetsTheLicenceRefusal() throws Exception {
        // occurrence 0-1 is R-group logic: no enumeration, RgSearch searches the members with BaseMolSearch
        Molecule query = phenylR1(member("M  APO  1   1   1", "Cl"), "M  LOG  1   1   0   0   0-1");
        assertTrue(com.beldetia.search.util.rgmol.RgMolChecker.isComplexQuery(query));
        try {
            Searches.matches(substructure(), query, mol("Clc1ccccc1"));
            fail("the member searches of RgSearch run the licence check");
        } catch (LicenseException expected) {
            boolean fromMemberSearch = false;
            for (StackTraceElement e : expected.getStackTrace()) {
                fromMemberSearch |= e.getClassName().equals("beldetia.sss.search.rg.RgSearchComplex");
            }
            assertTrue("refused in RgSearchComplex's member search", fromMemberSearch);
        }
    }

    /**
     * Runs RgSearchComplex as RgSearch.prepareQuery sets it up, its root and member searchers handed the hits their
     * nested searches would return, and returns its group hits.
     */
    private static List<int[][]> complexHits(Molecule query, MolSearchOptions options, String target,
            String... nextTargets) throws Exception {
        RgMolecule rgQuery = (RgMolecule) query;
        EnhStereoConverter.convert(rgQuery, options.isQueryAbsoluteStereo());
        RgSearchQuery rgSearchQuery = new RgSearchQuery(rgQuery, options);
        options.chiralAtomIndices = rgSearchQuery.getChiralAtomIndices();
        Molecule t = mol(target);
        RgSearchComplex searcher = new RgSearchComplex(options, null, rgSearchQuery, t, null);
        MolSearchOptions inner = new MolSearchOptions(2);
        options.clonecopyOptions(inner);
        inner.setOrderSensitiveSearch(true);
        BaseMolSearch root = Searches.nested(inner);
        root.setTarget(t, null);
        root.setQuery(rgSearchQuery.getRoot());
        Searches.setField(searcher, "rootSearcher", root);
        Searches.setField(searcher, "rgroupSearcher", Searches.nested(inner));
        for (String next : nextTargets) {
            searcher.setTarget(mol(next));
        }
        List<int[][]> hits = new java.util.ArrayList<int[][]>();
        for (SearchHit hit = searcher.findNext(); hit != null; hit = searcher.findNext()) {
            hits.add(hit.getGroupHit());
        }
        return hits;
    }

    /** C[C@](O)R1, chiral, rest H, R1 = Cl: with absolute stereo only one enantiomer matches. */
    @Test
    public void complexQueryChecksChiralityAtTheFirstMemberHit() throws Exception {
        String rgf = resource("/RgQ7_chiral_abs_restH.rgf");
        int matching = 0;
        for (String target : new String[] {"C[C@H](O)Cl", "C[C@@H](O)Cl"}) {
            MolSearchOptions options = substructure();
            options.setTargetAbsoluteStereo(true);
            matching += complexHits(MolImporter.importMol(rgf, "mol"), options, target).isEmpty() ? 0 : 1;
        }
        assertEquals(1, matching);
    }

    /**
     * A stereo direction found in one part only (the root, the centre beside R1, a member hit) conflicts with none:
     * without the chiral flag the centre beside R1 is relative and either enantiomer matches; with it, a root with a
     * centre of its own and a member without any still matches one enantiomer.
     */
    @Test
    public void complexQueryStereoDirectionsMissingFromOnePartDoNotConflict() throws Exception {
        String rgf = resource("/RgQ7_chiral_abs_restH.rgf").replace("  4  3  0  0  1  0", "  4  3  0  0  0  0");
        for (String target : new String[] {"C[C@H](O)Cl", "C[C@@H](O)Cl"}) {
            MolSearchOptions options = substructure();
            options.setQueryAbsoluteStereo(false);
            options.setTargetAbsoluteStereo(false);
            assertFalse(target, complexHits(MolImporter.importMol(rgf, "mol"), options, target).isEmpty());
        }
        // CH3-CH(OH)-CH2-CH2-R1 with the OH wedged, chiral: the root has a centre of its own
        String root = "  6  5  0  0  1  0            999 V2000\n"
                + "   -0.8660   -0.5000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.0000    1.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.8660   -0.5000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.7320    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.5981   -0.5000    0.0000 R#  0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0\n  2  3  1  1\n  2  4  1  0\n  4  5  1  0\n  5  6  1  0\nM  RGP  1   6   1\nM  END\n";
        int matching = 0;
        for (String target : new String[] {"C[C@H](O)CCCl", "C[C@@H](O)CCCl"}) {
            matching += complexHits(rgfile(root, "1", member("M  APO  1   1   1", "Cl")), substructure(), target).isEmpty() ? 0 : 1;
        }
        assertEquals(1, matching);
    }

    /** R1 and R3 on the root, "if R3 then R1": the occurrence check reads one flag per R-group number. */
    @Test
    public void complexQueryChecksIfThenBySparseRgroupNumbers() throws Exception {
        Molecule query = MolImporter.importMol(resource("/RgQ5b_ifthen_R3.rgf"), "mol");
        assertTrue("R1 on Cl", hasHit(complexHits(query, substructure(), "Clc1ccccc1"), new int[] {0}, null));
        assertTrue(hasHit(complexHits(query, substructure(), "Clc1ccc(Br)cc1"), new int[] {0}, new int[] {5}));
        assertFalse("R3 on Br needs R1", hasHit(complexHits(query, substructure(), "Brc1ccccc1"), null, new int[] {0}));
    }

    /** The R atom on a double or aromatic bond: its members are searched with any bond to the attachment point. */
    @Test
    public void complexQueryMatchesMembersOnDoubleAndAromaticBonds() throws Exception {
        Molecule keto = MolImporter.importMol(resource("/RgQ8_double_bond_restH.rgf"), "mol");
        assertFalse(complexHits(keto, substructure(), "O=C1CCCCC1").isEmpty());
        assertFalse(complexHits(keto, substructure(), "S=C1CCCCC1").isEmpty());
        assertTrue(complexHits(keto, substructure(), "OC1CCCCC1").isEmpty());
        Molecule ring = MolImporter.importMol(resource("/RgQ9_ring_closure.rgf"), "mol");
        assertFalse(complexHits(ring, substructure(), "c1ccncc1").isEmpty());
        // the same in a V3000 file: R1 (Cl or O) on a double bond
        Molecule v3000 = MolImporter.importMol(resource("mk_v3000_rgroup.mol").replace("V30 1 2 1 2", "V30 1 1 1 2")
                .replace("V30 7 1 1 7", "V30 7 2 1 7"), "mol");
        assertFalse(complexHits(v3000, substructure(), "O=C1C=CC=CC1").isEmpty());
    }

    /** Explicit H in the query: a later target is searched with its hydrogens made explicit in the root search too. */
    @Test
    public void complexQueryWithExplicitHydrogenOnTheNextTarget() throws Exception {
        Molecule query = rgfile(ctab(new String[] {"H", "C", "Cl", "R#"}, new int[][] {{1, 2, 1}, {2, 3, 1}, {2, 4, 1}},
                "M  RGP  1   4   1"), "1", member("M  APO  1   1   1", "H"));
        assertFalse(complexHits(query, substructure(), "C", "OCCl").isEmpty());
        assertTrue("one hydrogen for the root H and R1", complexHits(query, substructure(), "C", "OC(Br)Cl").isEmpty());
    }

    /**
     * Cl-C-R1-R2-C-Br, R2 rest H: after the R2 candidates conflicting with the first R1 hit are passed over, the
     * attachment bonds of the R2 hit left behind no longer count, so the second O-N path does not hide the first one.
     */
    @Test
    public void complexQueryRestHAfterConflictingCandidates() throws Exception {
        Molecule query = rgfile(ctab(new String[] {"Cl", "C", "R#", "R#", "C", "Br"},
                new int[][] {{1, 2, 1}, {2, 3, 1}, {3, 4, 1}, {4, 5, 1}, {5, 6, 1}},
                "M  RGP  2   3   1   4   2", "M  LOG  1   2   0   1   >0"),
                "1", member("M  APO  1   1   3", "O"), "2", member("M  APO  1   1   3", "N"));
        assertFalse(complexHits(query, substructure(), "ClCONCBr").isEmpty());
        assertTrue(complexHits(query, substructure(), "ClC1ONC(Br)NO1").isEmpty());
    }

    /** Whether a hit of the RgQ5b query has these hits of R1 and R3 (null: any). */
    private static boolean hasHit(List<int[][]> hits, int[] r1, int[] r3) {
        for (int[][] hit : hits) {
            if ((r1 == null || Arrays.equals(r1, hit[6])) && (r3 == null || Arrays.equals(r3, hit[7]))) {
                return true;
            }
        }
        return false;
    }

    private static int[] sorted(int[] a) {
        int[] c = a.clone();
        java.util.Arrays.sort(c);
        return c;
    }
}
